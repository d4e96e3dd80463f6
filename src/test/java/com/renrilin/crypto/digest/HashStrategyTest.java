/*
 * Checks that the HashStrategy companion's charToBytes returns a char array's UTF-8 bytes and then
 * overwrites the caller's chars.
 */
package com.renrilin.crypto.digest;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class HashStrategyTest {

    @Test
    void charToBytesEncodesUtf8AndWipesTheChars() {
        char[] password = "pässwörd€".toCharArray();
        byte[] bytes = HashStrategy.Companion.charToBytes(password);
        // The nine chars include two two-byte umlauts and a three-byte euro sign, so 13 bytes are
        // expected.
        assertArrayEquals("pässwörd€".getBytes(StandardCharsets.UTF_8), bytes);
        // Each char must end as the digit '0', not as a NUL char.
        assertArrayEquals("000000000".toCharArray(), password);
    }
}
