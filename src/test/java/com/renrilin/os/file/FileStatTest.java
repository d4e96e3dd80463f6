/*
 * Checks FileStat against entries created in a temporary folder. It covers the size and times of a
 * regular file, and the type reported for a directory, a symbolic link, a named pipe and a
 * character device. A path that does not exist gives a FileStat that reports itself missing, with
 * zero times.
 */
package com.renrilin.os.file;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.jna.PlatformFactory;
import com.renrilin.os.file.FileStat.Type;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStatTest {

    @TempDir
    File tmp;

    @Test
    void statOfAFileWithItsSizeAndTimes() throws Exception {
        File file = new File(tmp, "a.txt");
        Files.writeString(file.toPath(), "hello");
        // A fixed time in milliseconds, so the comparison does not depend on the current clock.
        long mtime = 1_600_000_000_000L;
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(mtime));

        FileStat stat = FileStat.getFileStat(file.getPath());
        assertTrue(stat.exists());
        assertTrue(stat.isFile());
        assertEquals(5, stat.length());
        // The modification time must come back exact to the millisecond.
        assertEquals(mtime, stat.lastModified());
        // Access and creation times are only required to be set.
        assertTrue(stat.lastAccess() > 0 && stat.created() > 0);
        assertEquals(file.getAbsolutePath(), stat.getSafePath());
    }

    @Test
    void typesFromLstat() throws Exception {
        File dir = new File(tmp, "dir");
        assertTrue(dir.mkdir());
        File link = new File(tmp, "link");
        Files.createSymbolicLink(link.toPath(), dir.toPath());
        File fifo = new File(tmp, "fifo");
        // mkfifo returns 0 on success. 0600 is an octal mode giving the owner read and write
        // access.
        assertEquals(0, PlatformFactory.getPlatform().mkfifo(fifo.getPath(), (short) 0600));

        FileStat dirStat = FileStat.getFileStat(dir);
        assertTrue(dirStat.isDirectory());
        // A directory's length is reported as 0.
        assertEquals(0, dirStat.length());
        // the link itself, not the directory it points to
        assertTrue(FileStat.getFileStat(link).isSymlink());
        assertTrue(FileStat.getFileStat(fifo).isFIFO());
        // /dev/null is a character device on Linux.
        assertTrue(FileStat.getFileStat(new File("/dev/null")).isCharacterDevice());
        // a type given by the caller is kept
        assertEquals(Type.OFFLINE, FileStat.getFileStat(dir, Type.OFFLINE).getFileType());

        FileStat missing = FileStat.getFileStat(new File(tmp, "missing"));
        assertFalse(missing.exists());
        // A missing path still reports FILE as its type and 0 as its modification time.
        assertEquals(Type.FILE, missing.getFileType());
        assertEquals(0, missing.lastModified());
    }
}
