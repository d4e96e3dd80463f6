/*
 * Compares File.getUsableSpace at a path on the destination with the bytes needed, and an equal
 * count is enough. A path that does not exist reports 0 usable bytes, so there only a zero-byte
 * copy passes.
 */
package com.renrilin.io;

import java.io.File;

/**
 * Decides whether a destination volume has room for a copy, from the space usable at an existing path on it.
 */
public class FileCopierFreeSpaceCalculator {

    /**
     * @param dir an existing file or directory on the destination volume
     * @param bytes the number of bytes the copy needs
     * @return true if at least that many bytes are usable there
     */
    public boolean isFreeSpace(File dir, long bytes) {
        return dir.getUsableSpace() >= bytes;
    }
}
