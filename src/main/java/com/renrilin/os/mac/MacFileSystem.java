package com.renrilin.os.mac;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.os.DiskStats;
import com.renrilin.os.IFileSystem;

import java.io.File;
import java.util.Optional;

public class MacFileSystem implements IFileSystem {

	@Override
	public int getDriveType(String rootPathName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<DiskStats> getDiskStats(File file) {
		// A null file or a missing Darwin platform gives an empty Optional rather than an
		// exception.
		if (file == null) {
			return Optional.empty();
		} 
		
		String path = file.getAbsolutePath();
		DarwinPlatform platform = PlatformFactory.getDarwinPlatform();
		if (platform == null) {
			return Optional.empty();
		}
		Statvfs stats = platform.statvfs(path);
		// Bytes are the fragment size times the block counts. For example, 4096 * 250 available
		// blocks gives 1,024,000 free bytes.
		long blockSize = stats.getFrsize();
		long freeBytes = blockSize * stats.getBavail(); // b_avail -> The total number of data blocks available to a non-super-user.
		long totalBytes = blockSize * stats.getBlocks(); // blocks -> The total number of data blocks available for the file system.
		return Optional.of(new DiskStats(freeBytes, totalBytes));
		}
}
