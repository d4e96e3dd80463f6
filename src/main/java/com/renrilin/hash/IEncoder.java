/*
 * Pairs encode, which turns bytes into text, with decode, which turns text back into bytes.
 */
package com.renrilin.hash;

import java.io.Serializable;

/**
 * Turns digest bytes into text and back. Serializable, since a digest value keeps its encoder.
 */
public interface IEncoder extends Serializable {

	String encode(byte[] bytes);

	byte[] decode(String encoded);
}
