/*
 * A ByteArray subtype that marks its bytes as a SHA-256 digest; it adds no behavior of its own.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

/**
 * A SHA-256 digest, compared by value.
 */
public class SHA256Value extends ByteArray {

    private static final long serialVersionUID = 1L;

    public SHA256Value(byte[] array) {
        super(array);
    }
}
