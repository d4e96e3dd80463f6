package com.renrilin.jna.win32;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.Ntifs;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinioctlUtil;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.Objects;

/**
 * Helps detect Windows Reparse points.
 */
public class ReparsePointUtility {

	private final static Logger log = LoggerFactory.getLogger(ReparsePointUtility.class);

	private final Win32JnaUtility jnaUtility;

	public ReparsePointUtility(final Win32JnaUtility jnaUtility) {
		this.jnaUtility = Objects.requireNonNull(jnaUtility);
	}


	/**
	 * Checks to see if the given file is a reparse point. If so, the reparse point type is returned otherwise NOT_A_REPARSE_POINT is returned.
	 */
	public ReparsePointType getReparsePointType(final File file) {
		// The OS check runs before the null check, so off Windows even a null file gets
		// UnsupportedOperationException.
		if (!SystemProperties.isOs(Os.Windows)) { throw new UnsupportedOperationException("Reparse points are only supported on Windows"); }
		Objects.requireNonNull(file);
		final String path = file.getAbsolutePath();

		// The attribute test is a cheap filter that avoids opening a handle for ordinary files.
		if (!hasReparsePoint(path)) {
			log.trace("No reparse point found for path={}", path);
			return ReparsePointType.NOT_A_REPARSE_POINT;
		}

		WinNT.HANDLE handle = null;
		try {
			// open the file with FILE_FLAG_OPEN_REPARSE_POINT so that we open the underlying reparse point file object, not the link object
			handle = jnaUtility.CreateFile(path, WinNT.FILE_READ_ATTRIBUTES, WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE, null, WinNT.OPEN_EXISTING,
					WinNT.FILE_FLAG_BACKUP_SEMANTICS | WinNT.FILE_FLAG_OPEN_REPARSE_POINT, null);
			// Read right after CreateFile, before another Win32 call can overwrite the thread's
			// last error. It tells only why an open failed: a valid handle may come with an old one.
			final int createFileResult = jnaUtility.GetLastError();
			// Open failures are reported as NOT_A_REPARSE_POINT with a warning, not thrown.
			if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
				log.warn("Unable to create a file handle for path={} error={}", path, createFileResult);
				return ReparsePointType.NOT_A_REPARSE_POINT;
			}

			// The struct's own memory is the output buffer, and its size caps what DeviceIoControl
			// may write.
			final Ntifs.REPARSE_DATA_BUFFER reparseData = new Ntifs.REPARSE_DATA_BUFFER();
			final IntByReference bytesReturned = new IntByReference();
			final boolean result = jnaUtility.DeviceIoControl(handle, WinioctlUtil.FSCTL_GET_REPARSE_POINT, null, 0, reparseData.getPointer(), reparseData.size(), bytesReturned,
					null);
			if (!result) {
				log.warn("Failed to call DeviceIoControl for path={} error={}", path, jnaUtility.GetLastError());
				return ReparsePointType.NOT_A_REPARSE_POINT;
			}
			// This copies the native buffer into the Java fields. ReparseTag is stale until it
			// runs.
			reparseData.read();

			// Any tag other than mount point or symlink is reported as OTHER.
			switch (reparseData.ReparseTag) {
			case WinNT.IO_REPARSE_TAG_MOUNT_POINT:
				log.debug("Identified path={} as a mount point (junction)", path);
				return ReparsePointType.MOUNT_POINT;
			case WinNT.IO_REPARSE_TAG_SYMLINK:
				log.debug("Identified path={} as a symlink", path);
				return ReparsePointType.SYMLINK;
			default:
				log.debug("Identified path={} as a generic reparse mount", path);
				return ReparsePointType.OTHER;
			}
		} finally {
			// The handle is closed on every path once CreateFile returned non-null, including the
			// early returns above.
			if (handle != null) {
				jnaUtility.CloseHandle(handle);
			}
		}
	}

	/**
	 * Check to see if the FILE_ATTRIBUTE_REPARSE_POINT flag is set on the path
	 * This is an efficient and fast way to see if we may need to do more work
	 */
	private boolean hasReparsePoint(final String path) {
		final int attributes = jnaUtility.GetFileAttributes(path);
		log.trace("File attributes={} for path={}", attributes, path);
		// All bits of the flag must be set; other attribute bits are ignored.
		return (attributes & WinNT.FILE_ATTRIBUTE_REPARSE_POINT) == WinNT.FILE_ATTRIBUTE_REPARSE_POINT;
	}
}
