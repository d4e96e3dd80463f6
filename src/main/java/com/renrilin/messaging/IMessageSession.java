/*
 * Defines a peer connection that sends messages and returns, by request ID, the context kept for
 * requests sent through it.
 */
package com.renrilin.messaging;

/**
 * A connection to a remote peer that messages are sent through.
 */
public interface IMessageSession {

    long getRemotePeerGuid();

    boolean isClosed();

    /**
     * Declared to throw MessageException, whose subclass SessionClosedException covers sending on
     * a closed session.
     */
    void sendMessage(IMessage message) throws MessageException;

    /**
     * The context kept when the request with this ID was sent, or null if none was kept.
     */
    MessageContext getMessageContext(long requestId);
}
