/*
 * Gives legacy responses the ID of the request they answer, the requester's MessageContext and the
 * session. Unlike RequestMessage, no ID is generated: requestId stays 0 until
 * fromProtobuf(message, requestId, messageContext) sets it together with the context. The receiver
 * and context object are then read through getMessageContext.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessageSession;
import com.renrilin.messaging.MessageContext;
import com.lorbetec.proto.api.IProtobufSerializable;
import com.google.protobuf.Message;

/**
 * Base of the legacy response messages: carries the ID of the request it answers and the context
 * the requester kept for it.
 */
public abstract class ResponseMessage implements IResponseMessage, IProtobufSerializable {
    private static final long serialVersionUID = 1L;

    private long requestId;
    /**
     * Transient, like the session: neither is carried when the message is serialized, so both are
     * null on a deserialized copy.
     */
    private transient MessageContext messageContext;
    private transient IMessageSession session;

    public long getRequestId() {
        return requestId;
    }

    public MessageContext getMessageContext() {
        return messageContext;
    }

    /**
     * Fills this message from its protobuf equivalent and takes the request ID and context of the
     * request it answers.
     */
    public void fromProtobuf(Message message, long requestId, MessageContext messageContext) {
        // Both values are stored before the single-argument fromProtobuf runs, so they are set
        // while the message's fields are filled. The context may be null when none was kept.
        this.requestId = requestId;
        this.messageContext = messageContext;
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
