package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks a message that may be dropped rather than queued when the session is busy.
 */
public interface IDiscardableMessage extends IMessage {
}
