package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.lorbetec.proto.api.Code42MessageOptions;
import com.google.protobuf.Message;

/**
 * Wrapper for messages whose options mark them as requests. Its replies carry this request's ID.
 */
public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage {
  private static final long serialVersionUID = -1L;
  /**
   * All messages wrapped by ProtoWrapper should have this uid. This was added to avoid confusion of using the message
   * uid in the protobuf definitions, which is like uid 5010.
   */
  public static final short REMOTE_ID = -1;

  protected RequestProtoWrapper(Code42MessageOptions newMessageOptions) {
    super(newMessageOptions);
  }

  // FIXME: can RequestProtowrapper.reply() be removed?
  @Override
  public void reply(IResponseMessage replyMessage) throws MessageException {
    // The response copies this request's ID so the receiver can pair the two. Other response types
    // are sent unchanged.
    if (replyMessage instanceof ResponseProtoWrapper) {
      ResponseProtoWrapper response = (ResponseProtoWrapper) replyMessage;
      response.setRequestId(this.getRequestId());
    }

    super.reply(replyMessage);
  }

  @Override
  public void reply(Message message) throws MessageException {
    // wrapMessage(Message, long) sets the ID only if the reply wraps as a request or response.
    super.reply(ProtoFactory.wrapMessage(message, this.getRequestId()));
  }

  @Override
  public long getRemoteId() {
    // Always -1, as in the base class.
    return REMOTE_ID;
  }
}
