package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that answers a request and carries that request's ID.
 */
public interface IResponseMessage extends IMessage {
}
