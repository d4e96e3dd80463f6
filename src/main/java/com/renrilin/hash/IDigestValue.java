/*
 * Exposes a fixed-length digest three ways: as a ByteArray, as raw bytes and as encoded text.
 */
package com.renrilin.hash;

import com.renrilin.utils.ByteArray;

/**
 * A digest of a fixed length, held as bytes and shown in an encoded (text) form.
 */
public interface IDigestValue {

	/** @return the number of bytes of this kind of digest */
	int getLength();

	ByteArray getByteArray();

	byte[] getBytes();

	String getEncoded();
}
