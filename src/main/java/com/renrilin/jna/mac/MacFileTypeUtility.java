/*
 * Exposes one native lookup that classifies an item on disk by a byte code, bound to the cpnative
 * library by direct mapping.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Native;

/**
 * macOS native file type lookup, direct-mapped. The library is bound when this class is first used, which only the
 * macOS branch of FileStat does.
 */
public final class MacFileTypeUtility {

    static {
        // Binds each native method of this class to the library function of the same name.
        Native.register("cpnative");
    }

    private MacFileTypeUtility() {
    }

    /**
     * @return the FileStat type byte of the item at the path (file, directory, symlink, alias, package, ...)
     */
    public static native byte c42_incomplete_file_type_for_path(String path);
}
