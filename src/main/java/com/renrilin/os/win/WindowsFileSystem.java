/*
 * Answers drive-type and disk-space questions on Windows by passing them to the Win32 calls in
 * Win32JnaUtility.
 */
package com.renrilin.os.win;

import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.os.DiskStats;
import com.renrilin.os.IFileSystem;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.util.Optional;

public class WindowsFileSystem implements IFileSystem {

    private final Win32JnaUtility jna = new Win32JnaUtility();
	
	@Override
	public int getDriveType(String rootPathName) {
		return jna.GetDriveType(rootPathName);
	}

	/**
	 * Calculate the free and total space of the containing drive of the given path
	 */
	@Override
	public Optional<DiskStats> getDiskStats(File file) {
		WinNT.LARGE_INTEGER freeBytesAvailable = new WinNT.LARGE_INTEGER();
		WinNT.LARGE_INTEGER totalNumberOfBytes = new WinNT.LARGE_INTEGER();
		WinNT.LARGE_INTEGER totalNumberOfFreeBytes = new WinNT.LARGE_INTEGER();
		// Win32 fills all three out-parameters, but only the bytes available to the caller, which
		// can be fewer than the total free bytes under quotas, and the total size are kept.
		boolean result = jna.GetDiskFreeSpaceEx(file.getAbsolutePath(), freeBytesAvailable, totalNumberOfBytes, totalNumberOfFreeBytes);
		if (result) {
			return Optional.of(new DiskStats(freeBytesAvailable.getValue(), totalNumberOfBytes.getValue()));
		} else {
			// A failed call yields an empty result rather than an exception.
			return Optional.empty();
		}
	}
}
