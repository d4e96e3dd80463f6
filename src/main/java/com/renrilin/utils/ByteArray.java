/*
 * Wraps a byte array so equals and hashCode compare contents, and adds static hex helpers: fromHex
 * parses, toString prints lowercase hex.
 */
package com.renrilin.utils;

import java.io.Serializable;
import java.util.Arrays;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A byte array with value equality, so it can be a map key or a field compared by equals.
 */
public class ByteArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] array;

    public ByteArray(byte[] array) {
        // The array is kept as given, not copied, so changing it afterwards changes equals and
        // hashCode; a map key whose bytes change can no longer be found.
        this.array = array;
    }

    public byte[] getArray() {
        return array;
    }

    public static ByteArray fromHex(String hex) {
        try {
            // Hex.decodeHex rejects odd lengths and non-hex characters; "0aff" gives the two bytes
            // 0x0a and 0xff.
            return new ByteArray(Hex.decodeHex(hex));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Not a hex string: " + hex, e);
        }
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** @return the bytes as lower-case hex, or "null" */
    public static String toString(byte[] bytes) {
        return bytes == null ? "null" : Hex.encodeHexString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(array, ((ByteArray) o).array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        return toString(array);
    }
}
