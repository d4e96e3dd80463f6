/*
 * Extends Stat with the st_flags word, which only macOS reports; the remaining kept fields pass
 * straight to Stat.
 */
package com.renrilin.jna.types;

import java.util.Date;

/**
 * A macOS struct stat64: the common fields plus the BSD file flags (see chflags(2)). The constructor
 * takes the struct's fields in order; device numbers, inode, link count, block size and block count
 * are not kept, since nothing reads them.
 */
public class DarwinStat extends Stat {

	private final int flags;

	public DarwinStat(int dev, long ino, int mode, int nlink, int uid, int gid, int rdev, long size, int blksize, long blocks, Date atime, Date ctime,
			Date mtime, int flags) {
		super(mode, uid, gid, size, atime, ctime, mtime);
		this.flags = flags;
	}

	/**
	 * Test individual bits with the chflags constants, such as flags & UF_HIDDEN.
	 */
	public int getFlags() {
		return flags;
	}
}
