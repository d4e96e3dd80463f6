/*
 * Holds one extended attribute as raw name and value bytes. A String name is UTF-8 encoded on
 * construction and decoded again by getNameAsString. Both arrays are stored and returned without
 * copying, and toString shows "na" for a null value.
 */
package com.renrilin.jna.types;

import com.renrilin.utils.Utf8;

public class XAttr {

	private final byte[] name;
	private final byte[] value;

	public XAttr(byte[] name, byte[] value) {
		this.name = name;
		this.value = value;
	}

	public XAttr(String name, byte[] value) {
		this.name = Utf8.getBytes(name);
		this.value = value;
	}

	public byte[] getName() {
		return name;
	}

	public String getNameAsString() {
		return Utf8.newString(name);
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "XAttr [name=" + getNameAsString() + ", value.len=" + (value != null ? String.valueOf(value.length) : "na") + "]";
	}
}
