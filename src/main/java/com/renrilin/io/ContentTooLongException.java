/*
 * Subclass of the HTTP core ContentTooLongException, so handlers catching that type also catch
 * this one; it adds only a message constructor.
 */
package com.renrilin.io;

/** Content longer than the reader allows; the same exception as the HTTP core library's, under this package. */
public class ContentTooLongException extends org.apache.hc.core5.http.ContentTooLongException {
    private static final long serialVersionUID = 1L;

    public ContentTooLongException(String message) {
        super(message);
    }
}
