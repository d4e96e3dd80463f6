/*
 * Marks a protobuf wrapper as discardable through IDiscardableMessage and otherwise behaves as
 * ProtoWrapper; ProtoFactory.wrapDiscardableMessage creates it.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IDiscardableMessage;
import com.lorbetec.proto.api.Code42MessageOptions;

public class DiscardableProtoWrapper extends ProtoWrapper implements IDiscardableMessage {
  private static final long serialVersionUID = -1L;

  protected DiscardableProtoWrapper(Code42MessageOptions newMessageOptions) {
    super(newMessageOptions);
  }

}
