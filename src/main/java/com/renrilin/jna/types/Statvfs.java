/*
 * Immutable holder for a file system's fragment size and its total and available block counts.
 */
package com.renrilin.jna.types;

/**
 * File system statistics. Block counts are in units of frsize. The constructor takes the free
 * block, name length and free inode counts too, but does not keep them: nothing reads them.
 */
public class Statvfs {

	private final long frsize;
	private final long blocks;
	private final long bavail;

	public Statvfs(long frsize, long blocks, long bavail, long bfree, long namemax, long favail) {
		this.frsize = frsize;
		this.blocks = blocks;
		this.bavail = bavail;
	}

	public long getFrsize() {
		return frsize;
	}

	/**
	 * Total bytes are getBlocks() * getFrsize(); 1000 blocks of 4096 bytes make 4096000.
	 */
	public long getBlocks() {
		return blocks;
	}

	/**
	 * Blocks free to a non-super-user.
	 */
	public long getBavail() {
		return bavail;
	}
}
