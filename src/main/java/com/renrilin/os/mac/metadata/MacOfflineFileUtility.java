/*
 * Tests whether a path is a macOS dataless stub by reading the flags of lstat through the
 * platform's native binding. It answers false off macOS, when no Darwin platform is available, or
 * when lstat gives nothing.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Tells macOS offline file stubs (dataless files whose contents live elsewhere until opened) from local files, by the
 * SF_DATALESS flag of lstat. Off macOS nothing is offline, and no native library is touched.
 */
public class MacOfflineFileUtility {

    /** st_flags bit of a dataless file (sys/stat.h). */
    static final int SF_DATALESS = 0x40000000;

    public boolean isOfflineFile(String path) {
        if (!SystemProperties.isOs(Os.Macintosh)) {
            return false;
        }
        final DarwinPlatform platform = PlatformFactory.getDarwinPlatform();
        // lstat rather than stat, so a symbolic link is judged by its own flags and not by those
        // of its target.
        final DarwinStat stat = platform != null ? platform.lstat(path) : null;
        // A failed lstat gives null here, and that counts as a local file.
        return stat != null && (stat.getFlags() & SF_DATALESS) != 0;
    }
}
