/*
 * Replaces only the last occurrence of one char with another.
 */
package com.renrilin.utils;

/**
 * String helpers the commons-lang StringUtils lacks.
 */
public class StringUtils {

    /**
     * @return the string with its last occurrence of {@code find} replaced by {@code replacement}; unchanged when
     *         absent, null for null
     */
    public static String replaceLastInstanceOfCharacter(String s, char find, char replacement) {
        if (s == null) {
            return null;
        }
        final int index = s.lastIndexOf(find);
        if (index < 0) {
            return s;
        }
        // Strings are immutable, so a copied array is changed and a new string is built. For
        // example, "a.b.c" with '.' to '_' gives "a.b_c".
        final char[] chars = s.toCharArray();
        chars[index] = replacement;
        return new String(chars);
    }
}
