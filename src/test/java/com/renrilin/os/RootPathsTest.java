/*
 * Tests RootPathsUtility's root volumes and its lookup of a path's root, and RootPaths fed by a
 * VolumeWatcher. The first test expects this Linux machine to have a single root volume at / and
 * resolves paths to the closest root that contains them. The second test replaces the watcher's
 * volume source with a list, drives added and removed volumes through RootPaths, and polls until
 * each change is seen.
 */
package com.renrilin.os;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RootPathsTest {

    @TempDir
    File tmp;

    @Test
    void rootsOfThisMachineAndTheRootOfAPath() {
        RootPathsUtility utility = new RootPathsUtility();
        List<Volume> roots = utility.getRootFiles();
        // Expects exactly one volume, with an empty name, rooted at /.
        assertEquals(List.of(new Volume("", new File("/"))), roots);
        assertEquals(roots, utility.getFixedRootFiles());

        PathV3 tmpRoot = RootPaths.newPath(new Volume("tmp", tmp));
        Path child = new Path(tmp.getAbsolutePath() + "/a/b.txt", false);
        // With both / and the temp folder as roots, the path resolves to the temp folder, the
        // closer of the two.
        assertEquals(tmpRoot, utility.getRoot(Set.of(new PathV3("/", true), tmpRoot), child).orElseThrow());
        assertEquals("/", utility.getRoot(Set.of(new PathV3("/", true)), child).orElseThrow().getComparePath());
        // No root in the set contains /elsewhere/c, so the result is empty.
        assertTrue(utility.getRoot(Set.of(tmpRoot), new Path("/elsewhere/c", false)).isEmpty());

        assertTrue(utility.isRootOnDisk(new RootPaths(List.of(new Volume("tmp", tmp))), child));
        File gone = new File(tmp, "gone");
        // The gone folder is never created, so its root is reported as not on disk, while the
        // existing temp folder above is reported as on disk.
        assertFalse(utility.isRootOnDisk(new RootPaths(List.of(new Volume("gone", gone))), new Path(gone + "/x", false)));
    }

    @Test
    void volumeWatcherTellsRootPathsOfVolumesAtTheNextPoll() throws Exception {
        Volume a = new Volume("a", new File(tmp, "a"));
        Volume b = new Volume("b", new File(tmp, "b"));
        // A copy-on-write list is used because the watcher's thread reads it while the test
        // replaces entries.
        List<Volume> mounted = new CopyOnWriteArrayList<>(List.of(a));
        // Volumes are read from the test's list instead of the system, so editing the list
        // simulates mounting and unmounting. A fresh copy is returned on each poll.
        VolumeWatcher watcher = new VolumeWatcher(20) {
            @Override
            protected List<Volume> getVolumes() {
                return new ArrayList<>(mounted);
            }
        };
        RootPaths roots = new RootPaths();
        watcher.addHandler(roots);
        watcher.start();
        try {
            Path inA = new Path(a.rootDir() + "/x", false);
            Path inB = new Path(b.rootDir() + "/x", false);
            // Waits for the watcher's first poll to report a.
            awaitTrue(() -> roots.hasRoot(inA));
            assertFalse(roots.hasRoot(inB));

            // Replacing a with b makes the next poll report b as added and a as removed.
            mounted.set(0, b);
            awaitTrue(() -> roots.hasRoot(inB) && !roots.hasRoot(inA));

            // a handler added once the watcher runs gets the current volumes at once
            List<Collection<Volume>> initial = new ArrayList<>();
            watcher.addHandler(new VolumeWatcher.IVolumeHandler() {
                public void initialVolumes(Collection<Volume> volumes) {
                    initial.add(volumes);
                }

                public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
                }
            });
            assertEquals(List.of(List.of(b)), initial);
        } finally {
            // stop followed by join makes sure the watcher's thread has ended before the test
            // returns.
            watcher.stop();
            watcher.join();
        }
    }

    /**
     * Checks the condition every 10 ms and fails once 5 s have passed without it holding.
     */
    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(10);
        }
    }
}
