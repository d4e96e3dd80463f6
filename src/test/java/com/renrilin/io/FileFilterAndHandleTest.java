/*
 * Checks three small io helpers on a temporary folder: PatternFileFilter's name, path and type
 * matching; WriteAccessTest's probe, which must leave nothing behind; and FileHandle's open, read,
 * write and close behaviour, including missing files, directories and a null handle.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFilterAndHandleTest {

    @TempDir
    File tmp;

    /**
     * Sorts the names because listFiles gives no order.
     */
    private List<String> list(PatternFileFilter filter) {
        return Arrays.stream(tmp.listFiles(filter)).map(File::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void patternFilterMatchesNamesOrWholePathsAndTypes() throws IOException {
        new File(tmp, "a.log").createNewFile();
        new File(tmp, "b.txt").createNewFile();
        // c.log is a directory, so the type filters have a match on each side.
        new File(tmp, "c.log").mkdir();

        assertEquals(List.of("a.log", "c.log"), list(new PatternFileFilter(".*\\.log").nameOnly()));
        assertEquals(List.of("a.log"), list(new PatternFileFilter(".*\\.log").nameOnly().filesOnly()));
        assertEquals(List.of("c.log"), list(new PatternFileFilter(".*\\.log").nameOnly().dirsOnly()));
        assertEquals(List.of(), list(new PatternFileFilter("a\\.log"))); // the whole path must match
        assertEquals(List.of("a.log"), list(new PatternFileFilter(".*/a\\.log")));
    }

    @Test
    void writeAccessProbeLeavesNothingAndFailsWhereItCannotWrite() throws IOException {
        // After the probe the folder must be empty again. Against a folder that does not exist,
        // the probe throws IOException.
        new WriteAccessTest(tmp.getPath()).performTest();
        assertEquals(0, tmp.list().length);
        assertThrows(IOException.class, () -> new WriteAccessTest(new File(tmp, "missing").getPath()).performTest());
    }

    @Test
    void fileHandleOpensWritesAndReadsThroughItsChannel() throws IOException {
        File file = new File(tmp, "h.bin");
        // The boolean asks for a writable handle, which creates h.bin. The static close releases
        // it before the file is opened again to read.
        FileHandle writer = FileHandle.getFileHandle(file, true);
        writer.getFileChannel().write(ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8)));
        FileHandle.close(writer);

        FileHandle reader = FileHandle.getFileHandle(file, false);
        ByteBuffer buf = ByteBuffer.allocate(8);
        // The 8-byte buffer receives only the 3 bytes written.
        assertEquals(3, reader.getFileChannel().read(buf));
        reader.close();

        assertThrows(FileNotFoundException.class, () -> FileHandle.getFileHandle(new File(tmp, "none"), false));
        // A directory still gets a handle but no channel. Passing null to the static close must
        // not throw.
        FileHandle dir = FileHandle.getFileHandle(tmp, true);
        assertNull(dir.getFileChannel()); // a directory has no channel
        FileHandle.close(null);
    }
}
