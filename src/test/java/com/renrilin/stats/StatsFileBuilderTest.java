/*
 * Checks that StatsFileBuilder writes one timestamped stats file per job directory under the root,
 * and prunes older stats files by their age. A JUnit temp directory serves as the root.
 */
package com.renrilin.stats;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StatsFileBuilderTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path root;

    private File[] statsFiles(File jobDir) {
        // Filters on STATUS_FILE_EXTENSION, so files such as notes.txt are not counted.
        return jobDir.listFiles((d, name) -> name.endsWith(StatsFileBuilder.STATUS_FILE_EXTENSION));
    }

    @Test
    void writesStatsFilePerJob() throws Exception {
        StatsFileBuilder<Map<String, Object>> builder = new StatsFileBuilder<>("NightlyJob");
        builder.setRootDirName(root.toString() + "/");
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("files", 3);
        stats.put("bytes", 1024L);
        builder.build(stats);

        File[] files = statsFiles(root.resolve("NightlyJob").toFile());
        assertEquals(1, files.length);
        // The name is a date, an underscore, a six-digit time and .stats. The content is one
        // key=value line per entry, in LinkedHashMap insertion order.
        assertTrue(files[0].getName().matches("\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.stats"), files[0].getName());
        assertEquals("files=3\nbytes=1024\n", Files.readString(files[0].toPath()));
    }

    @Test
    void removesStatsFilesOlderThanHistory() throws Exception {
        File jobDir = Files.createDirectories(root.resolve("CleanJob")).toFile();
        File old = touch(jobDir, "2000-01-01_000000.stats", 15);
        File recent = touch(jobDir, "2000-01-02_000000.stats", 5);
        File otherKind = touch(jobDir, "notes.txt", 15);

        StatsFileBuilder<Object> builder = new StatsFileBuilder<>("CleanJob");
        builder.setRootDirName(root.toString());
        builder.setHistoryDays(10);
        // The assertions below need a cut-off between 5 and 15 days to still apply after this
        // zero.
        builder.setHistoryDays(0);
        // Both names date from 2000, yet only the 15-day-old file goes, so age comes from
        // last-modified time. The expected count of 2 is the kept file plus the one this build
        // writes.
        builder.build();

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(otherKind.exists());
        assertEquals(2, statsFiles(jobDir).length);
    }

    private static File touch(File dir, String name, int daysOld) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "success\n");
        // setLastModified returns false on failure, which would leave the ages wrong; daysOld *
        // DAY is done in long arithmetic.
        assertTrue(f.setLastModified(System.currentTimeMillis() - daysOld * DAY));
        return f;
    }
}
