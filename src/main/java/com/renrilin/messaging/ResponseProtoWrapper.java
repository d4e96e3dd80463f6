/*
 * Wraps a protobuf message whose options mark it as a response, and ties it to the requester's
 * kept context. loadMessageContext looks the context up in the session by the request ID, so the
 * session must be set first. The three getters then read from that context and return null while
 * none is loaded or none was kept.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IResponseMessage;
import com.lorbetec.proto.api.Code42MessageOptions;

/**
 * Wrapper for messages whose options mark them as responses. When built from bytes it takes from
 * its session the context kept for the request it answers.
 */
public class ResponseProtoWrapper extends ProtoWrapper implements IResponseMessage {
  private static final long serialVersionUID = -1L;

  /**
   * Transient, so a deserialized wrapper has no context until loadMessageContext runs again.
   */
  private transient MessageContext messageContext;

  protected ResponseProtoWrapper(Code42MessageOptions newMessageOptions) {
    super(newMessageOptions);
  }

  @Override
  public void loadMessageContext() {
    IMessageSession s = getSession();
    // With no session, or no context kept for this ID, the field becomes null, and
    // getMessageReceiver and getContext then give null.
    messageContext = (s == null ? null : s.getMessageContext(getRequestId()));
  }

  public Object getMessageReceiver() {
    return (messageContext == null ? null : messageContext.getReceiver());
  }

  /**
   * @deprecated use getMessageReceiver()
   */
  @Deprecated
  public Object getMessageReceiverProxyTarget() {
    return getMessageReceiver();
  }

  public Object getContext() {
    return (messageContext == null ? null : messageContext.getContext());
  }
}
