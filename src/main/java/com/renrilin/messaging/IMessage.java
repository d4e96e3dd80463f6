/*
 * Defines a message that is bound to a session and can turn itself into bytes and be rebuilt from
 * bytes.
 */
package com.renrilin.messaging;

import java.io.Serializable;

/**
 * A message sent or received through an IMessageSession.
 */
public interface IMessage extends Serializable {

    long getRemoteId();

    IMessageSession getSession();

    void setSession(IMessageSession session);

    /**
     * toBytes and fromBytes form a pair: fromBytes fills an existing instance with what toBytes
     * produced.
     */
    byte[] toBytes();

    void fromBytes(byte[] bytes);

    int length();

    Class<?> getActualMessageClass();
}
