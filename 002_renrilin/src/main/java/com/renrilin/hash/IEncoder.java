package com.renrilin.hash;

/**
 * Turns digest bytes into text and back.
 */
public interface IEncoder {

	String encode(byte[] bytes);

	byte[] decode(String encoded);
}
