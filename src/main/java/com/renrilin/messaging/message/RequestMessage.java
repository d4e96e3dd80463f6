/*
 * Gives legacy requests their request ID and session. A request built locally keeps the ID
 * generated when it was created. One rebuilt from the wire takes the sender's ID through
 * fromProtobuf(message, requestId), and that ID is what a response echoes back.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessageSession;
import com.renrilin.utils.UniqueId;
import com.lorbetec.proto.api.IProtobufSerializable;
import com.google.protobuf.Message;

/**
 * Base of the legacy request messages. A new request gets a fresh request ID.
 */
public abstract class RequestMessage implements IRequestMessage, IProtobufSerializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every instance draws a new ID, including one that fromProtobuf then overwrites with the
     * received ID.
     */
    private long requestId = UniqueId.generateId();
    /**
     * Transient, so a deserialized message has no session until setSession is called.
     */
    private transient IMessageSession session;

    public long getRequestId() {
        return requestId;
    }

    /**
     * Fills this message from its protobuf equivalent and takes the request ID it was sent with.
     */
    public void fromProtobuf(Message message, long requestId) {
        // The ID is set before the single-argument fromProtobuf runs, so it is already in place
        // while the fields are filled.
        this.requestId = requestId;
        fromProtobuf(message);
    }

    @Override
    public IMessageSession getSession() {
        return session;
    }

    @Override
    public void setSession(IMessageSession session) {
        this.session = session;
    }
}
