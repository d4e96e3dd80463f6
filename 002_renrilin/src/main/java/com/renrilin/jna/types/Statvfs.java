package com.renrilin.jna.types;

/**
 * File system statistics. Block counts are in units of frsize.
 */
public class Statvfs {

	private final long frsize;
	private final long blocks;
	private final long bavail;
	private final long bfree;
	private final long namemax;
	private final long favail;

	public Statvfs(long frsize, long blocks, long bavail, long bfree, long namemax, long favail) {
		this.frsize = frsize;
		this.blocks = blocks;
		this.bavail = bavail;
		this.bfree = bfree;
		this.namemax = namemax;
		this.favail = favail;
	}

	public long getFrsize() {
		return frsize;
	}

	public long getBlocks() {
		return blocks;
	}

	/**
	 * Blocks free to a non-super-user.
	 */
	public long getBavail() {
		return bavail;
	}

	public long getBfree() {
		return bfree;
	}

	public long getNamemax() {
		return namemax;
	}

	/**
	 * Inodes free to a non-super-user.
	 */
	public long getFavail() {
		return favail;
	}
}
