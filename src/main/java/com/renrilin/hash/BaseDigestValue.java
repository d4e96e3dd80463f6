/*
 * Immutable digest value that holds a fixed-length byte sequence together with the encoder that
 * turns it to and from text. Both constructors reject null input and check the byte count against
 * getLength(). The string form is produced by encoder.encode. Equality and hashing use only the
 * bytes.
 */
package com.renrilin.hash;

import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.util.Objects;

public abstract class BaseDigestValue implements IDigestValue, Serializable {
	private static final long serialVersionUID = 1L;

	private final IEncoder encoder;
	private final ByteArray hashByteArray;

	public BaseDigestValue(final IEncoder encoder, final byte[] hashBytes) {
		this.encoder = Objects.requireNonNull(encoder);
		Objects.requireNonNull(hashBytes);
		// getLength runs during construction, before any subclass fields are set, so an override
		// must not read instance fields.
		if (hashBytes.length != getLength()) {
			throw new RuntimeException("Invalid length. Expected " + getLength() + " to be " + hashBytes.length);
		}
		hashByteArray = new ByteArray(hashBytes);
	}

	public BaseDigestValue(final IEncoder encoder, final String encodedHash) {
		this.encoder = Objects.requireNonNull(encoder);
		Objects.requireNonNull(encodedHash);
		final byte[] hashBytes = encoder.decode(encodedHash);
		if (hashBytes.length != getLength()) {
			throw new RuntimeException("Invalid length. Expected " + hashBytes.length + " to be " + getLength());
		}
		hashByteArray = new ByteArray(hashBytes);
	}

	@Override
	public ByteArray getByteArray() {
		return hashByteArray;
	}

	@Override
	public byte[] getBytes() {
		return hashByteArray.getArray();
	}

	@Override
	public String getEncoded() {
		return encoder.encode(getBytes());
	}

	@Override
	public String toString() {
		return getEncoded();
	}

	@Override
	public int hashCode() {
		return Objects.hash(hashByteArray);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;

		// Any IDigestValue with equal bytes matches, whatever its class or encoder.
		if (!(o instanceof IDigestValue))
			return false;
		final IDigestValue otherKey = (IDigestValue) o;
		return Objects.equals(hashByteArray, otherKey.getByteArray());
	}
}
