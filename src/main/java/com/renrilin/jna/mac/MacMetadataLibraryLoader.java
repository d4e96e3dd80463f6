/*
 * Loads the native library named cpnative once, at class initialization, into a single shared
 * binding.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Native;

public class MacMetadataLibraryLoader {
    public static final MacMetadataLibrary INSTANCE = Native.load("cpnative", MacMetadataLibrary.class);

    private MacMetadataLibraryLoader() {

    }

}
