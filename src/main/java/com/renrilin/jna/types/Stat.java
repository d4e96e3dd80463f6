/*
 * Immutable snapshot of the portable struct stat fields, with a file-type test on the mode.
 */
package com.renrilin.jna.types;

import java.util.Date;

/**
 * The fields of a POSIX struct stat that every platform fills. Mode holds the file type bits as
 * well as the permission bits.
 */
public class Stat {

	/**
	 * S_IFMT masks the type bits; S_IFLNK is the POSIX symlink type; both are octal.
	 */
	private static final int S_IFMT = 0170000;
	private static final int S_IFLNK = 0120000;

	private final int mode;
	private final int uid;
	private final int gid;
	private final long size;
	private final Date atime;
	private final Date ctime;
	private final Date mtime;

	public Stat(int mode, int uid, int gid, long size, Date atime, Date ctime, Date mtime) {
		this.mode = mode;
		this.uid = uid;
		this.gid = gid;
		this.size = size;
		this.atime = atime;
		this.ctime = ctime;
		this.mtime = mtime;
	}

	public boolean isSymlink() {
		// Mode 0120777 masks to 0120000, a symlink; a regular file's 0100644 masks to 0100000 and
		// fails the test.
		return (mode & S_IFMT) == S_IFLNK;
	}

	public int getMode() {
		return mode;
	}

	public int getUid() {
		return uid;
	}

	public int getGid() {
		return gid;
	}

	public long getSize() {
		return size;
	}

	public Date getAtime() {
		return atime;
	}

	public Date getCtime() {
		return ctime;
	}

	public Date getMtime() {
		return mtime;
	}
}
