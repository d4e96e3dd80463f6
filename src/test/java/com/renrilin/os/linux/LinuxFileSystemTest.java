/*
 * Compares LinuxFileSystem disk stats for a temporary folder with the JDK's FileStore figures for
 * the same volume. It also expects no stats at all for a path that does not exist.
 */
package com.renrilin.os.linux;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.os.DiskStats;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxFileSystemTest {

    @TempDir
    File tmp;

    @Test
    void diskStatsOfTheVolumeHoldingAFile() throws Exception {
        DiskStats stats = new LinuxFileSystem().getDiskStats(tmp).orElseThrow();
        FileStore store = Files.getFileStore(tmp.toPath());
        assertEquals(store.getTotalSpace(), stats.totalBytes());
        // Free space can change between the two reads, so a difference of up to 64 MiB is
        // tolerated.
        assertEquals(store.getUsableSpace(), stats.freeBytes(), 64L * 1024 * 1024);
        assertTrue(stats.freeBytes() <= stats.totalBytes());
        assertTrue(new LinuxFileSystem().getDiskStats(new File(tmp, "missing")).isEmpty());
    }
}
