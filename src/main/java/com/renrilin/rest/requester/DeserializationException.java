/*
 * Signals that response data could not be turned into the requested type; the message and its
 * extra arguments go straight to the parent exception.
 */
package com.renrilin.rest.requester;

import com.renrilin.exception.DebugException;

public class DeserializationException extends DebugException {
  private static final long serialVersionUID = 1L;

  public DeserializationException(String message, Object... objects) {
    super(message, objects);
  }
}
