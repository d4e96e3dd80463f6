/*
 * Binds two native file operations and the matching deallocator from the cpnative library through
 * a JNA interface mapping; a string the library returns is passed back to free.
 */
package com.renrilin.io.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * macOS native file helpers. The library loads when {@link #INSTANCE} is first read, which only the macOS branches
 * of FileUtility and FileUtilityService do.
 */
public interface MacFileUtility extends Library {

    MacFileUtility INSTANCE = Native.load("cpnative", MacFileUtility.class);

    /**
     * Moves a file or folder, across volumes if needed.
     *
     * @return 0 on failure, any other value on success
     */
    byte c42_move_file(String src, String dest);

    /**
     * @return a C string the caller must {@link #free(Pointer)}: the path with the letter case (and, when asked,
     *         the Unicode composition) stored on disk, or null on failure
     */
    Pointer c42_case_stored_on_disk_for_path_and_composition(String path, boolean matchCanonicalComposition);

    /**
     * Give it only a pointer from c42_case_stored_on_disk_for_path_and_composition, after its
     * string has been copied out, and only once.
     */
    void free(Pointer pointer);
}
