/*
 * Reports free and total disk space on Linux using the C statvfs call through JNA, and drive type
 * lookup throws.
 */
package com.renrilin.os.linux;

import com.renrilin.os.DiskStats;
import com.renrilin.os.IFileSystem;
import com.sun.jna.platform.linux.LibC;

import java.io.File;
import java.util.Optional;

public class LinuxFileSystem implements IFileSystem {

	@Override
	public int getDriveType(String rootPathName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<DiskStats> getDiskStats(File file) {
		LibC.Statvfs statvfs = new LibC.Statvfs();
		if (LibC.INSTANCE.statvfs(file.getAbsolutePath(), statvfs) == 0) {
			long fBlock = statvfs.f_frsize.longValue();
			long totalBlocks = statvfs.f_blocks.longValue();
			long availBlocks = statvfs.f_bavail.longValue();
			// Free space counts f_bavail, the blocks open to unprivileged users. For example, a
			// fragment size of 4096 times 1000 blocks gives 4096000 bytes.
			return Optional.of(new DiskStats(fBlock * availBlocks, fBlock * totalBlocks));
		}
		return Optional.empty();
	}
}
