/*
 * Supplies fixed-width unsigned integer types that JNA can place in Structures, each one fixing
 * its byte size and setting the unsigned flag of IntegerType.
 */
package com.renrilin.jna.types;

import com.sun.jna.IntegerType;

/**
 * Unsigned C integer types for JNA structures, named after their C typedefs.
 */
public final class UnsignedPrimitives {

	private UnsignedPrimitives() {
	}

	/**
	 * An unsigned JNA integer of the given byte size.
	 */
	public abstract static class UnsignedInteger extends IntegerType {
		private static final long serialVersionUID = 1L;

		private final int bits;

		protected UnsignedInteger(int size, long value) {
			super(size, value, true);
			// Kept as bits for the mask in unsignedLongValue: 2, 4 or 8 bytes give 16, 32 or 64.
			this.bits = size * 8;
		}

		/**
		 * The value read as unsigned. A uint64_t above Long.MAX_VALUE keeps its bits and so
		 * comes back negative.
		 */
		public long unsignedLongValue() {
			// The 64-bit case is split off because 1L << 64 is 1L in Java, which would give a zero
			// mask; for 16 bits, -1 & 0xFFFF yields 65535.
			return bits >= 64 ? longValue() : longValue() & ((1L << bits) - 1);
		}
	}

	public static class uint16_t extends UnsignedInteger {
		private static final long serialVersionUID = 1L;

		public uint16_t() {
			this(0);
		}

		public uint16_t(long value) {
			super(2, value);
		}
	}

	public static class uint32_t extends UnsignedInteger {
		private static final long serialVersionUID = 1L;

		public uint32_t() {
			this(0);
		}

		public uint32_t(long value) {
			super(4, value);
		}
	}

	public static class uint64_t extends UnsignedInteger {
		private static final long serialVersionUID = 1L;

		public uint64_t() {
			this(0);
		}

		public uint64_t(long value) {
			super(8, value);
		}
	}
}
