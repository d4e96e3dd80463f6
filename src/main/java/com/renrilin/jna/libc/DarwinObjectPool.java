/*
 * Keeps up to MAX_POOLED StatWrapper buffers in a lock-free queue that all threads share: getStat
 * hands out a pooled buffer or a new one, the caller passes it to DarwinLibc.lstat64 and reads its
 * fields, and close puts it back.
 */
package com.renrilin.jna.libc;

import com.renrilin.jna.types.UnsignedPrimitives;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuses native stat buffers so that each lstat does not allocate one. Take one with getStat in
 * try-with-resources; closing it returns it to the pool.
 */
public final class DarwinObjectPool {

	private static final int MAX_POOLED = 16;

	private static final ConcurrentLinkedQueue<StatWrapper> stats = new ConcurrentLinkedQueue<>();

	private DarwinObjectPool() {
	}

	public static StatWrapper getStat() {
		final StatWrapper stat = stats.poll();
		// A reused buffer still holds the previous lstat64 result until the next call overwrites
		// it.
		return stat != null ? stat : new StatWrapper();
	}

	/**
	 * A macOS struct stat64. The time fields are the timespec members st_atimespec and so on,
	 * named here after the st_atime macros that read their seconds.
	 */
	public static class StatWrapper extends Structure implements AutoCloseable {
		public int st_dev;
		public UnsignedPrimitives.uint16_t st_mode;
		public UnsignedPrimitives.uint16_t st_nlink;
		public UnsignedPrimitives.uint64_t st_ino;
		public UnsignedPrimitives.uint32_t st_uid;
		public UnsignedPrimitives.uint32_t st_gid;
		public int st_rdev;
		public DarwinLibc.timespec st_atime;
		public DarwinLibc.timespec st_mtime;
		public DarwinLibc.timespec st_ctime;
		public DarwinLibc.timespec st_birthtime;
		public long st_size;
		public long st_blocks;
		public int st_blksize;
		public int st_flags;
		public int st_gen;
		public int st_lspare;
		/**
		 * Two reserved 64-bit slots, mapped so that the structure reaches the full native size
		 * that lstat64 writes.
		 */
		public long[] st_qspare = new long[2];

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("st_dev", "st_mode", "st_nlink", "st_ino", "st_uid", "st_gid", "st_rdev", "st_atime", "st_mtime", "st_ctime", "st_birthtime",
					"st_size", "st_blocks", "st_blksize", "st_flags", "st_gen", "st_lspare", "st_qspare");
		}

		@Override
		public void close() {
			// size() and offer() are separate steps, so concurrent closes can leave a few more
			// than MAX_POOLED queued; a buffer over the cap is left to garbage collection.
			if (stats.size() < MAX_POOLED) {
				stats.offer(this);
			}
		}
	}
}
