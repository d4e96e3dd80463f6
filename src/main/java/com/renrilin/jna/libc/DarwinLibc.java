/*
 * Extends the shared Libc mapping with macOS-only calls and the C structures they fill, each
 * Structure listing its fields in header order so that JNA lays them out to match. Callers pass
 * one of these structures, or a pooled StatWrapper, check the returned status, then read the Java
 * fields that JNA copied back.
 */
package com.renrilin.jna.libc;

import com.renrilin.jna.types.UnsignedPrimitives;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The macOS libc calls beyond the shared POSIX set: resource limits, 64-bit-inode lstat, local
 * time, statvfs, BSD file flags and extended attributes. Structures follow the 64-bit macOS
 * headers, where long and size_t are 8 bytes.
 */
public interface DarwinLibc extends Libc {

	/**
	 * Fills rlp with the soft and hard values of the given resource; returns 0 on success.
	 */
	int getrlimit(int resource, rlimit rlp);

	/**
	 * Fills buf with a struct stat64 describing the link itself when path is a symlink.
	 */
	int lstat64(String path, DarwinObjectPool.StatWrapper buf);

	/**
	 * Takes a const time_t *. A timespec passes as one, since tv_sec is its first member. The
	 * result lives in a static buffer that the next call overwrites.
	 */
	tm localtime(timespec timep);

	int statvfs(String path, statvfs buf);

	/**
	 * Sets the BSD flags on the path itself; a symlink is not followed.
	 */
	int lchflags(String path, int flags);

	/**
	 * With a null buffer returns the byte size of the name list; otherwise fills namebuf with
	 * NUL-terminated names. -1 on error.
	 */
	NativeLong listxattr(String path, Pointer namebuf, long size, int options);

	/**
	 * As with listxattr, a null value buffer yields the attribute's byte size; otherwise up to
	 * size bytes are copied in. -1 on error.
	 */
	NativeLong getxattr(String path, String name, Pointer value, long size, int position, int options);

	int setxattr(String path, String name, Pointer value, long size, int position, int options);

	/**
	 * struct rlimit; rlim_t is an unsigned 64-bit integer.
	 */
	public static class rlimit extends Structure {
		/**
		 * rlim_t is unsigned, so a value above Long.MAX_VALUE reads as negative here.
		 */
		public long rlim_cur;
		public long rlim_max;

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("rlim_cur", "rlim_max");
		}
	}

	/**
	 * struct timespec, as embedded in struct stat64.
	 */
	public static class timespec extends Structure {
		/**
		 * NativeLong is 8 bytes here, the width of both time_t and the nanosecond member.
		 */
		public NativeLong tv_sec;
		public NativeLong tv_nsec;

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("tv_sec", "tv_nsec");
		}
	}

	/**
	 * struct tm. tm_year counts from 1900 and tm_mon runs 0-11.
	 */
	public static class tm extends Structure {
		public int tm_sec;
		public int tm_min;
		public int tm_hour;
		public int tm_mday;
		public int tm_mon;
		public int tm_year;
		public int tm_wday;
		public int tm_yday;
		public int tm_isdst;
		public NativeLong tm_gmtoff;
		public Pointer tm_zone;

		public tm() {
		}

		/**
		 * Reads the struct at p into the Java fields at once, so later changes to that memory are
		 * not seen.
		 */
		public tm(Pointer p) {
			super(p);
			read();
		}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst", "tm_gmtoff", "tm_zone");
		}
	}

	/**
	 * struct statvfs. The block and inode counts (fsblkcnt_t, fsfilcnt_t) are 32-bit on macOS, so
	 * a large volume fails with EOVERFLOW.
	 */
	public static class statvfs extends Structure {
		public UnsignedPrimitives.uint64_t f_bsize;
		public UnsignedPrimitives.uint64_t f_frsize;
		public UnsignedPrimitives.uint32_t f_blocks;
		public UnsignedPrimitives.uint32_t f_bfree;
		public UnsignedPrimitives.uint32_t f_bavail;
		public UnsignedPrimitives.uint32_t f_files;
		public UnsignedPrimitives.uint32_t f_ffree;
		public UnsignedPrimitives.uint32_t f_favail;
		public UnsignedPrimitives.uint64_t f_fsid;
		public UnsignedPrimitives.uint64_t f_flag;
		public UnsignedPrimitives.uint64_t f_namemax;

		@Override
		protected List<String> getFieldOrder() {
			// This order fixes the offsets: two 8-byte sizes, six 4-byte counts, then three 8-byte
			// members.
			return Arrays.asList("f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail", "f_fsid", "f_flag", "f_namemax");
		}
	}
}
