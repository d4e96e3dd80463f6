package com.renrilin.jna.types;

import java.util.Date;

/**
 * A macOS struct stat64: the common fields plus block size, block count and the BSD file flags
 * (see chflags(2)).
 */
public class DarwinStat extends Stat {

	private final int blksize;
	private final long blocks;
	private final int flags;

	public DarwinStat(int dev, long ino, int mode, int nlink, int uid, int gid, int rdev, long size, int blksize, long blocks, Date atime, Date ctime,
			Date mtime, int flags) {
		super(dev, ino, mode, nlink, uid, gid, rdev, size, atime, ctime, mtime);
		this.blksize = blksize;
		this.blocks = blocks;
		this.flags = flags;
	}

	public int getBlksize() {
		return blksize;
	}

	public long getBlocks() {
		return blocks;
	}

	public int getFlags() {
		return flags;
	}
}
