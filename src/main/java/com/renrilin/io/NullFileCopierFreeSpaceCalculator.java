/*
 * Overrides the free space check to return true without touching the file system, so the check
 * never refuses a copy.
 */
package com.renrilin.io;

import java.io.File;

/**
 * Skips the free space check: every destination has room.
 */
public class NullFileCopierFreeSpaceCalculator extends FileCopierFreeSpaceCalculator {

    @Override
    public boolean isFreeSpace(File dir, long bytes) {
        return true;
    }
}
