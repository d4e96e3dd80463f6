/*
 * Checks how resource-fork and named-stream wrappers map their special paths back to the plain
 * file they belong to, and to a "safe output" file that an ordinary file system can write. The
 * round trip is also checked in reverse. One test uses a ResourceForkFile for a real temp file.
 * The other uses a NamedStreamFile whose length is passed in. Both kinds are then also obtained
 * through FileStat.getFile.
 */
package com.renrilin.os.metadata;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.win.io.NamedStreamFile;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceFilePathsTest {

    @TempDir
    File tmp;

    @Test
    void resourceForkPathsMapToTheActualFile() throws Exception {
        File actual = new File(tmp, "b.txt");
        assertTrue(actual.createNewFile());
        ResourceForkFile fork = ResourceForkFile.getInstance(actual);
        // The fork path is the file path plus "/..namedfork/rsrc", yet getName keeps the file name
        // in front and the parent is the temp directory rather than the file.
        assertEquals(actual.getPath() + "/..namedfork/rsrc", fork.getPath());
        assertEquals(actual, fork.getActualFile());
        assertEquals("b.txt/..namedfork/rsrc", fork.getName());
        assertEquals(tmp, fork.getParentFile());
        File safe = fork.getSafeOutputFile();
        assertEquals(actual.getPath() + ".namedfork_rsrc", safe.getPath());
        assertEquals(actual, ResourceForkFile.getActualFileFromSafeOutputFile(safe));
        // A path without the ".namedfork_rsrc" suffix maps back to null.
        assertNull(ResourceForkFile.getActualFileFromSafeOutputFile(actual));
        // no fork bytes on this file system
        assertFalse(fork.exists());
    }

    @Test
    void namedStreamPathsMapToTheActualFile() throws Exception {
        File actual = new File(tmp, "a.txt");
        // a.txt is never created, so the length 7 read back below can only come from this second
        // argument.
        NamedStreamFile stream = new NamedStreamFile(actual.getPath() + ":meta", 7);
        assertEquals(actual, stream.getActualFile());
        assertEquals(actual.getPath() + "_meta", stream.getSafeOutputFile().getPath());
        // The canonical path is the canonical plain path with the ":meta" stream name kept after
        // it.
        assertEquals(actual.getCanonicalPath() + ":meta", stream.getCanonicalPath());
        assertEquals(7, stream.getCanonicalFile().length());

        File fromStat = FileStat.getFile(FileStat.Type.WIN_NDS, stream.getPath(), 7);
        assertEquals(7, ((ResourceFile) fromStat).length());
        assertEquals(actual, ((ResourceFile) FileStat.getFile(FileStat.Type.MAC_RSRC, actual + "/..namedfork/rsrc", 0)).getActualFile());
    }
}
