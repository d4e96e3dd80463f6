/*
 * Exercises Path parsing of names and parents, its containment rules, case-insensitive equality
 * and ordering, the parent chain of PathV3, and FileId hashing of plain and plan-scoped paths.
 */
package com.renrilin.io.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.keys.PlanUid;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PathTest {

    @Test
    void parsesNamesParentsAndDirectories() {
        Path file = new Path("/a/b", false);
        assertFalse(file.isDirectory());
        assertEquals("b", file.getName());
        // getParentPath keeps the trailing slash and getSafeParentPath drops it; a directory's
        // compare path gains one, and getSafePath strips repeated trailing slashes.
        assertEquals("/a/", file.getParentPath());
        assertEquals("/a", Path.getSafeParentPath("/a/b"));
        assertEquals("/a/b/", new Path("/a/b", true).getComparePath());
        assertEquals("/a", Path.getSafePath("/a//"));
        // The root has no parent and yields null.
        assertNull(Path.getParentPath("/"));
        assertTrue(new Path("/a/b/", false).isDirectory()); // a trailing slash makes it a directory
    }

    @Test
    void containsFollowsDirectoriesForksStreamsAndUndeterminedPaths() {
        Path dir = new Path("/a", true);
        assertTrue(dir.contains(new Path("/a/b/c", false)));
        assertTrue(dir.contains(new Path("/A/B", false))); // case ignored
        Path file = new Path("/a", false);
        // For a file, contains is not a string-prefix test: /ab and /a/b both fall outside /a. A
        // macOS resource fork and a colon-separated stream of the same name do count as inside.
        assertFalse(file.contains(new Path("/ab", false)));
        assertFalse(file.contains(new Path("/a/b", false)));
        assertTrue(file.contains("/a/..namedfork/rsrc"));
        assertTrue(file.contains("/a:stream"));
        // Marking a path undetermined lets it contain children the way a directory would.
        assertTrue(new Path("/a", false).setUndetermined(true).contains(new Path("/a/b", false)));
        // The root directory does not contain paths under /Volumes.
        assertFalse(new Path("/", true).contains(new Path("/Volumes/Disk/a", false)));
    }

    @Test
    void equalityAndOrderIgnoreCase() {
        assertEquals(new Path("/A/b", false), new Path("/a/B", false));
        assertEquals(new Path("/A/b", false).hashCode(), new Path("/a/B", false).hashCode());
        // Equality ignores case but not the directory flag.
        assertNotEquals(new Path("/a", false), new Path("/a", true));
        // /A and /a compare equal, so the set keeps only one of them. The list comparison passes
        // whichever spelling survives because equals ignores case too.
        TreeSet<Path> sorted = new TreeSet<>(List.of(new Path("/b", false), new Path("/A", false), new Path("/a", false)));
        assertEquals(List.of(new Path("/a", false), new Path("/b", false)), new ArrayList<>(sorted));
    }

    @Test
    void pathV3ParentsStayPathV3UpToTheRoot() {
        List<String> chain = new ArrayList<>();
        // Walks getParent until it returns null. The starting file's compare path has no trailing
        // slash, every parent has one, and the chain ends at /.
        for (PathV3 p = new PathV3(new Path("/a/b/c", false)); p != null; p = p.getParent()) {
            chain.add(p.getComparePath());
        }
        assertEquals(List.of("/a/b/c", "/a/b/", "/a/", "/"), chain);
    }

    @Test
    void fileIdsHashPathsAndPlanScopedPaths() {
        assertEquals(FileId.SLASH_ID, FileId.getFileId("/"));
        assertEquals(FileId.VOLUMES_ID, FileId.getFileId("/Volumes"));
        // Unlike Path equality, FileId hashing is case-sensitive.
        assertNotEquals(FileId.getFileId("/a"), FileId.getFileId("/A"));

        PlanUid plan = new PlanUid(42);
        // A plan-scoped id is the id of the path prefixed with the plan number and a colon, and
        // the parent of the plan's / is the id of the bare plan number.
        assertEquals(FileId.getFileId("42:/a/b"), FileId.getFileId(plan, "/a/b"));
        assertEquals(FileId.getFileId(plan, "/a"), FileId.getParentFileId(plan, "/a/b"));
        assertEquals(FileId.getFileId("42"), FileId.getParentFileId(plan, "/"));
        assertTrue(FileId.isPlanRoot(FileId.getFileIdRoot(plan), plan));
        // The parent of the plain root is the archive root.
        assertTrue(FileId.getParentFileId("/").isArchiveRoot());

        Path path = new Path("/a/b", false);
        path.setPlanUid(plan);
        // Once a plan is set on a Path, getFileId uses the plan-scoped form.
        assertEquals(FileId.getFileId(plan, "/a/b"), path.getFileId());
        // 32 hex characters means every FileId is 16 bytes.
        assertEquals(32, FileId.getFileId("/a").asHex().length());
    }
}
