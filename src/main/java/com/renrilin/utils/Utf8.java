/*
 * Converts between strings and UTF-8 bytes independently of the platform charset; null passes
 * through as null.
 */
package com.renrilin.utils;

import java.nio.charset.StandardCharsets;

public class Utf8 {

    public static byte[] getBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String newString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
