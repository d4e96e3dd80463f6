/*
 * Holds, as an immutable pair, the response receiver and the caller's context that a session keeps
 * for one outstanding request.
 */
package com.renrilin.messaging;

/**
 * What the sender of a request keeps for its response: the object that receives the response and
 * the sender's own context object.
 */
public class MessageContext {
    /**
     * Both fields are plain Objects and may be null, so users cast them.
     */
    private final Object receiver;
    private final Object context;

    public MessageContext(Object receiver, Object context) {
        this.receiver = receiver;
        this.context = context;
    }

    public Object getReceiver() {
        return receiver;
    }

    public Object getContext() {
        return context;
    }
}
