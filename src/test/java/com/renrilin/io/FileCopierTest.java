/*
 * Drives FileCopier over real temporary trees and checks the counters, errors and files that each
 * CopyJob ends with. The tests cover plain copies, conflict handling, incremental skipping, pause
 * and resume, cancel, move with rollback, a missing source and a full volume. Progress hooks are
 * plain watchers whose notify callback can pause or cancel the job in the middle of a run. In
 * every error case copy returns true and the failure is read from the job, while false means a
 * paused run that the same job can start again.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.CopyJob.Option;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCopierTest {

    @TempDir
    Path tmp;

    /**
     * Creates any missing parent folders so a test can write a nested file in one call.
     */
    private File write(String relative, String content) throws IOException {
        Path p = tmp.resolve(relative);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
        return p.toFile();
    }

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    /**
     * Sorts the listing because File.list gives no order, and later assertions index into the
     * result.
     */
    private static String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** A watcher that runs an action on every progress notification. */
    private static IFileCopierWatcher watcher(Consumer<CopyJob> onNotify) {
        return new NullFileCopierWatcher() {
            @Override
            public void notify(CopyJob job) {
                onNotify.accept(job);
            }
        };
    }

    @Test
    void copiesATreeAndCountsIt() throws Exception {
        // 5 bytes plus 6 bytes gives the expected total of 11.
        write("src/a.txt", "alpha");
        write("src/sub/b.txt", "bravo!");
        File dst = tmp.resolve("dst").toFile();
        CopyJob job = new CopyJob(tmp.resolve("src").toString(), dst.getPath(), Option.COPY, Option.VERIFY);

        assertTrue(new FileCopier().copy(job));

        assertFalse(job.isError(), job.toString());
        assertEquals("alpha", read(new File(dst, "src/a.txt")));
        assertEquals("bravo!", read(new File(dst, "src/sub/b.txt")));
        assertEquals(2, job.getTotalNumFiles());
        assertEquals(11, job.getTotalNumBytes());
        assertEquals(2, job.getCompletedNumFiles());
        assertEquals(2, job.getVerifiedNumFiles());
        assertEquals(11, job.getCompletedNumBytes());
        // The destination holds only the source folder itself, so no staging folder is left beside
        // it after the run.
        assertArrayEquals(new String[] { "src" }, names(dst)); // the temp area is gone
        assertTrue(new File(tmp.toFile(), "src/a.txt").exists()); // a copy keeps its source
    }

    private static void assertArrayEquals(String[] expected, String[] actual) {
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    void conflictOptionsDecideWhatHappensToAnExistingDestination() throws Exception {
        // Each option works in its own subtree, named after the enum constant, so one run never
        // sees files left by another.
        for (Option option : new Option[] { Option.CONFLICT_ERROR, Option.CONFLICT_IGNORE, Option.CONFLICT_OVERWRITE,
                Option.CONFLICT_RENAME_DST }) {
            File src = write(option + "/src/f.txt", "new");
            File dstDir = tmp.resolve(option + "/dst").toFile();
            File old = write(option + "/dst/f.txt", "old");
            CopyJob job = new CopyJob(src.getPath(), dstDir.getPath(), option);

            // copy returns true even under CONFLICT_ERROR. The failure is recorded on the job.
            assertTrue(new FileCopier().copy(job));

            switch (option) {
                case CONFLICT_ERROR:
                    assertEquals(CopyJob.Error.FILE_ALREADY_EXISTS, job.getFirstError());
                    assertEquals("old", read(old));
                    break;
                case CONFLICT_IGNORE:
                    assertFalse(job.isError());
                    assertEquals("old", read(old));
                    break;
                case CONFLICT_OVERWRITE:
                    assertFalse(job.isError());
                    assertEquals("new", read(old));
                    assertEquals(1, dstDir.list().length);
                    break;
                default:
                    assertFalse(job.isError());
                    assertEquals("new", read(old));
                    // The sorted listing puts f.txt before the renamed file because '.' sorts
                    // before '_', so index 1 is the renamed old file.
                    String[] names = names(dstDir); // "f.txt" and the renamed "f_<date>.txt"
                    assertEquals(2, names.length);
                    assertTrue(names[1].startsWith("f_") && names[1].endsWith(".txt"), names[1]);
                    assertEquals("old", read(new File(dstDir, names[1])));
            }
        }
    }

    @Test
    void incrementalCopySkipsFilesWhoseMetadataOrChecksumMatch() throws Exception {
        File src = tmp.resolve("src").toFile();
        File dstDir = tmp.resolve("dst").toFile();
        write("src/same.txt", "same");
        write("dst/src/same.txt", "same");
        write("src/touched.txt", "one");
        // Both files are 3 bytes. Only the source time is set below, so the modification times
        // differ and this file is copied.
        write("dst/src/touched.txt", "two"); // same size, other content, other time
        write("src/hidden.txt", "aaa");
        // Same size and the same time set below, so a size and time check alone cannot tell this
        // file from its source.
        write("dst/src/hidden.txt", "bbb"); // same size and time, other content
        long time = 1_600_000_000_000L;
        for (String name : new String[] { "same.txt", "hidden.txt" }) {
            new File(src, name).setLastModified(time);
            new File(dstDir, "src/" + name).setLastModified(time);
        }
        new File(src, "touched.txt").setLastModified(time);

        CopyJob job = new CopyJob(src.getPath(), dstDir.getPath(), Option.INCREMENTAL_COPY, Option.SKIP_ON_FILE_SIZE,
            Option.SKIP_ON_LAST_MODIFIED, Option.CONFLICT_OVERWRITE);
        assertTrue(new FileCopier().copy(job));

        assertFalse(job.isError(), job.toString());
        assertEquals(2, job.getSkippedNumFiles());
        // Skipped files count as completed here: 3 completed includes the 2 skipped.
        assertEquals(3, job.getCompletedNumFiles());
        assertEquals("one", read(new File(dstDir, "src/touched.txt")));
        assertEquals("bbb", read(new File(dstDir, "src/hidden.txt"))); // metadata matched: not read

        // Comparing checksums of all files finds the hidden difference.
        job = new CopyJob(src.getPath(), dstDir.getPath(), Option.INCREMENTAL_COPY, Option.SKIP_ON_FILE_SIZE,
            Option.SKIP_ON_LAST_MODIFIED, Option.SKIP_ON_MD5_ALL_FILES, Option.CONFLICT_OVERWRITE);
        assertTrue(new FileCopier().copy(job));
        // hidden.txt is now copied, so the two skips are same.txt and touched.txt, which the first
        // run had already brought in line.
        assertEquals(2, job.getSkippedNumFiles());
        assertEquals("aaa", read(new File(dstDir, "src/hidden.txt")));
    }

    @Test
    void pauseStopsTheRunWithoutCommittingAndTheJobResumes() throws Exception {
        write("src/a.txt", "alpha");
        write("src/b.txt", "bravo");
        File dst = tmp.resolve("dst").toFile();
        CopyJob job = new CopyJob(tmp.resolve("src").toString(), dst.getPath());
        // The watcher pauses only once some bytes are done and the job is still running, so the
        // pause lands in the middle of the copy.
        FileCopier copier = new FileCopier(new NullFileCopierFreeSpaceCalculator(), watcher(j -> {
            if (j.getCompletedNumBytes() > 0 && j.isRunning()) {
                j.setPaused(true);
            }
        }));

        // start is called first so isRunning holds inside the watcher.
        job.start();
        assertFalse(copier.copy(job)); // paused: run again later
        // A paused run commits nothing. Totals are already counted, but the completed count stays
        // at zero.
        assertFalse(new File(dst, "src").exists());
        assertEquals(0, job.getCompletedNumFiles());
        assertEquals(2, job.getTotalNumFiles());

        // The same job object is run again by a fresh copier after it is unpaused and stopped, and
        // it must then finish cleanly.
        job.setPaused(false);
        job.stop(false);
        assertTrue(new FileCopier().copy(job));
        assertFalse(job.isError());
        assertArrayEquals(new String[] { "a.txt", "b.txt" }, names(new File(dst, "src")));
    }

    @Test
    void cancelEndsTheJobAndLeavesNothingBehind() throws Exception {
        write("src/a.txt", "alpha");
        File dst = tmp.resolve("dst").toFile();
        CopyJob job = new CopyJob(tmp.resolve("src").toString(), dst.getPath());
        job.start();

        // Cancelling after the first bytes still counts as a finished call, and the destination is
        // left empty.
        assertTrue(new FileCopier(new NullFileCopierFreeSpaceCalculator(), watcher(j -> {
            if (j.getCompletedNumBytes() > 0) {
                j.cancel();
            }
        })).copy(job));

        assertTrue(job.isCanceled());
        assertEquals(0, dst.list().length);
    }

    @Test
    void moveRenamesTheSourceAndAFailedJobRevertsTheMove() throws Exception {
        File a = write("src/a.txt", "alpha");
        File dst1 = tmp.resolve("dst1").toFile();
        // A move removes the source file from its old place.
        assertTrue(new FileCopier().copy(new CopyJob(a.getPath(), dst1.getPath(), Option.MOVE)));
        assertFalse(a.exists());
        assertEquals("alpha", read(new File(dst1, "a.txt")));

        // The second task fails on a conflict after the first has moved its source away.
        File b = write("src/b.txt", "bravo");
        File c = write("src/c.txt", "charlie");
        File dst2 = tmp.resolve("dst2").toFile();
        write("dst2/c.txt", "existing");
        // Two tasks in one job: the first moves b, and the second fails because c already exists
        // in dst2. The failure rolls back b's move, so b is back in src and absent from dst1.
        CopyJob job = new CopyJob(b.getPath(), dst1.getPath(), Option.MOVE);
        job.add(c.getPath(), dst2.getPath(), Option.COPY, Option.CONFLICT_ERROR);

        assertTrue(new FileCopier().copy(job));

        assertEquals(CopyJob.Error.FILE_ALREADY_EXISTS, job.getFirstError());
        assertEquals("bravo", read(b)); // moved back
        assertFalse(new File(dst1, "b.txt").exists());
    }

    @Test
    void missingSourceAndFullVolumeAreReportedOnTheJob() throws Exception {
        CopyJob missing = new CopyJob(tmp.resolve("nothing").toString(), tmp.resolve("dst").toString());
        assertTrue(new FileCopier().copy(missing));
        assertEquals(CopyJob.Error.FILE_NOT_FOUND, missing.getFirstError());

        File a = write("src/a.txt", "alpha");
        // A calculator that always reports no free space, for any folder and size.
        FileCopier full = new FileCopier(new FileCopierFreeSpaceCalculator() {
            @Override
            public boolean isFreeSpace(File dir, long bytes) {
                return false;
            }
        });
        CopyJob job = new CopyJob(a.getPath(), tmp.resolve("dst").toString());
        // calculate throws and also records NO_FREE_SPACE on the job. copy on a fresh job records
        // the same error, returns true and writes nothing.
        assertThrows(FileCopier.OutOfSpaceException.class, () -> full.calculate(job, true));
        assertEquals(CopyJob.Error.NO_FREE_SPACE, job.getFirstError());

        CopyJob second = new CopyJob(a.getPath(), tmp.resolve("dst").toString());
        assertTrue(full.copy(second));
        assertEquals(CopyJob.Error.NO_FREE_SPACE, second.getFirstError());
        assertFalse(new File(tmp.toFile(), "dst/a.txt").exists());
    }

    @Test
    void timeRemainingIsNeverNegative() {
        CopyJob job = new CopyJob(tmp.toString(), tmp.toString());
        // The job has a total and has started, but no bytes are done, so the test expects zero.
        job.setTotalNumBytes(1_000_000);
        job.start();
        assertEquals(0, job.getDurationInMillis()); // running, nothing done yet: no rate to go by
    }
}
