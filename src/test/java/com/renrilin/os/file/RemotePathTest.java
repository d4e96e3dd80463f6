/*
 * Checks RemotePath in two forms. Built from a File, it reads size, modification time and alias
 * status from disk. Built from a path string with a directory flag, it is checked for size, times
 * and volume status. The second test checks that the selection code and the selected flag follow
 * each other.
 */
package com.renrilin.os.file;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.io.path.PathSelectionRules.SelectedCode;
import com.renrilin.utils.Os;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemotePathTest {

    @TempDir
    File tmp;

    @Test
    void remotePathFromAFileAndFromAPath() throws Exception {
        File file = new File(tmp, "a.txt");
        Files.writeString(file.toPath(), "hello");
        File link = new File(tmp, "link");
        Files.createSymbolicLink(link.toPath(), file.toPath());

        RemotePath fromFile = new RemotePath(file);
        assertFalse(fromFile.isAlias());
        assertEquals(Os.Linux, fromFile.getOs());
        assertEquals(5L, fromFile.getSize());
        assertEquals(file.lastModified(), fromFile.getModTime());
        // A symbolic link counts as an alias, while the regular file above does not.
        assertTrue(new RemotePath(link).isAlias());

        RemotePath fromPath = new RemotePath(file.getAbsolutePath(), false);
        assertEquals(5L, fromPath.getSize());
        // A RemotePath made from a string still reports the file's size from disk, while exists()
        // returns false.
        assertFalse(fromPath.exists());
        RemotePath dir = new RemotePath(tmp.getAbsolutePath(), true);
        // A directory has no size (null) but does have a modification time, and a missing path has
        // neither.
        assertNull(dir.getSize());
        assertNotNull(dir.getModTime());
        RemotePath missing = new RemotePath(tmp.getAbsolutePath() + "/missing", false);
        assertNull(missing.getSize());
        assertNull(missing.getModTime());
        // / counts as a volume, while a file inside the temp folder does not.
        assertTrue(new RemotePath("/", true).isVolume());
        assertFalse(fromPath.isVolume());
    }

    @Test
    void selectionCodeFollowsSelection() {
        RemotePath path = new RemotePath("/nowhere/a", false);
        path.setSelectionCode(SelectedCode.SELECTED);
        assertTrue(path.isSelected());
        // setSelected(false) sets the code to NOT_SELECTED, and setSelected(true) sets it back to
        // SELECTED.
        path.setSelected(false);
        assertTrue(path.isSelectionCode(SelectedCode.NOT_SELECTED));
        assertFalse(path.isSelected());
        path.setSelected(true);
        assertEquals(SelectedCode.SELECTED, path.getSelectionCode());
    }
}
