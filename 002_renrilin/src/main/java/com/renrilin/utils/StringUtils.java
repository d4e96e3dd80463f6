package com.renrilin.utils;

public class StringUtils {

    /**
     * @return the string with its last occurrence of find replaced by replacement; the string itself when find does
     *         not occur or the string is null
     */
    public static String replaceLastInstanceOfCharacter(String s, char find, char replacement) {
        int index = s == null ? -1 : s.lastIndexOf(find);
        if (index < 0) {
            return s;
        }
        char[] chars = s.toCharArray();
        chars[index] = replacement;
        return new String(chars);
    }
}
