/*
 * Checked exception for a failed native call, carrying a message and optionally the underlying
 * cause.
 */
package com.renrilin.jna;

public class PlatformException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlatformException(String message) {
		super(message);
	}

	public PlatformException(String message, Throwable cause) {
		super(message, cause);
	}
}
