package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that expects a response carrying its request ID.
 */
public interface IRequestMessage extends IMessage {
}
