/*
 * Lists mounted volumes through two parallel native string arrays, which the caller reads and then
 * frees using the count the fetch returned.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * macOS native volume listing. The library loads when {@link #INSTANCE} is first read, on macOS only.
 */
public interface VolumeEnumeratorLib extends Library {

    VolumeEnumeratorLib INSTANCE = Native.load("cpnative", VolumeEnumeratorLib.class);

    /**
     * Fills each reference with a native array of C strings (mount paths and volume names, index for index).
     *
     * @return the number of volumes, or a negative value on failure
     */
    int c42_fetch_volumes(PointerByReference volumePaths, PointerByReference volumeNames);

    /** Frees an array that {@link #c42_fetch_volumes} returned, with its strings. */
    void c42_free_cstring_array(Pointer array, int count);
}
