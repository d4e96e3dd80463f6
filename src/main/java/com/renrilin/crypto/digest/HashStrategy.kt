package com.renrilin.crypto.digest

import java.nio.CharBuffer
import java.nio.charset.StandardCharsets

/**
 * Pluggable strategy for hashing passwords.
 */
interface HashStrategy {
    fun hash(password: CharArray, salt: ByteArray?, iterations: Int): PasswordHashStrategyResult
    fun isValidHash(hashSalt: String): Boolean

    companion object {
        /**
         * This method converts a char[] to a byte[] (UTF-8) directly, without a String intermediary.
         * [i]NOTE:[/i] The param [charArray] is overwritten with '0' characters before returning.
         * @param charArray the char[] array to pull password data out of
         * @return byte[] byte array representation of the passed in char[]
         */
        fun charToBytes(charArray: CharArray): ByteArray {
            val encodedByteBuf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(charArray))
            // The encoder's backing array can be longer than the encoded bytes, so only
            // position..limit is copied.
            val utf8Encoded = encodedByteBuf.array().copyOfRange(encodedByteBuf.position(), encodedByteBuf.limit())
            // The caller's chars are consumed here; reusing the array afterwards yields only '0'
            // characters.
            charArray.fill('0')
            return utf8Encoded
        }
    }
}
