/*
 * Wraps MD5 digest bytes in a ByteArray and adds a lower-case hex form; NULL is computed once,
 * when the class loads, as the digest of zero input bytes.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest, compared by value.
 */
public class MD5Value extends ByteArray {

    private static final long serialVersionUID = 1L;

    /**
     * The digest of no input.
     */
    public static final MD5Value NULL = new MD5Value(emptyDigest());

    public MD5Value(byte[] array) {
        super(array);
    }

    /** @return the digest as lower-case hex */
    public String asHex() {
        return ByteArray.toString(getArray());
    }

    private static byte[] emptyDigest() {
        try {
            // digest() with no prior update hashes empty input; a JCA without MD5 raises
            // CryptoRuntimeException here, which fails the class's static initialization.
            return MessageDigest.getInstance("MD5").digest();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException("Could not find MD5 in JCA");
        }
    }
}
