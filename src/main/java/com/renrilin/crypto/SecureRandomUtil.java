/*
 * Hands out random ints from one static SecureRandom, created when the class loads and shared by
 * every caller in the process.
 */
package com.renrilin.crypto;

import java.security.SecureRandom;

/**
 * One shared SecureRandom for the whole process.
 */
public class SecureRandomUtil {
    private static final SecureRandom random = new SecureRandom();

    public static int nextInt() {
        return random.nextInt();
    }
}
