/*
 * Collects a file's extended attributes in a mutable list and serializes them into one
 * length-prefixed byte array.
 */
package com.renrilin.jna.types;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * The extended attributes of one file, in the order they were added.
 */
public class XAttrs {

	private final ArrayList<XAttr> attrs = new ArrayList<>();

	public void add(XAttr attr) {
		attrs.add(attr);
	}

	public int size() {
		return attrs.size();
	}

	public ArrayList<XAttr> getAttrs() {
		// Returns the live list, so changes made through it show up in size and toBytes.
		return attrs;
	}

	/**
	 * Serialized as the attribute count, then for each attribute its name length, name bytes,
	 * value length and value bytes; counts and lengths are 4-byte big-endian ints.
	 */
	public byte[] toBytes() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(attrs.size());
			for (XAttr attr : attrs) {
				// One attribute with a 2-byte name and a 3-byte value gives 4 + 4 + 2 + 4 + 3 = 17
				// bytes.
				out.writeInt(attr.getName().length);
				out.write(attr.getName());
				out.writeInt(attr.getValue().length);
				out.write(attr.getValue());
			}
		} catch (IOException e) {
			// Only DataOutputStream's signature requires this; writes to a ByteArrayOutputStream
			// do not throw IOException.
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
