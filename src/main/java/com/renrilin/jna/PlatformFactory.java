/*
 * Picks the Platform implementation for the running OS on first request and caches it in a static
 * field guarded by the class lock.
 */
package com.renrilin.jna;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * One platform per process: LinuxPlatform on Linux, DarwinPlatform on macOS, null elsewhere. The
 * platform is created on first use, so no native library is loaded before it is asked for.
 */
public class PlatformFactory {

	private static Platform platform;

	private PlatformFactory() {
	}

	public static synchronized Platform getPlatform() {
		// On an OS other than macOS and Linux the field stays null, so every call repeats the
		// check and returns null.
		if (platform == null) {
			if (SystemProperties.isOs(Os.Macintosh)) {
				platform = new DarwinPlatform();
			} else if (SystemProperties.isOs(Os.Linux)) {
				platform = new LinuxPlatform();
			}
		}
		return platform;
	}

	/**
	 * Null off macOS.
	 */
	public static DarwinPlatform getDarwinPlatform() {
		final Platform p = SystemProperties.isOs(Os.Macintosh) ? getPlatform() : null;
		return p instanceof DarwinPlatform ? (DarwinPlatform) p : null;
	}
}
