/*
 * Checks that AppleDouble writes a ._ companion file next to a data file, and that each later
 * write keeps the entries already there. A small reader parses the file's header and entry table
 * on its own, so the test does not depend on AppleDouble reading its own output.
 */
package com.renrilin.os.mac.appledouble;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.os.mac.appledouble.AppleDouble.EntryId;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppleDoubleTest {

    @TempDir
    File tmp;

    /** Entry id to entry bytes, read from the ._ file's header and entry table. */
    private static Map<Integer, byte[]> read(File dotFile) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(dotFile.toPath()));
        // The first two 4-byte fields must hold these fixed values before the table is read.
        assertEquals(0x00051607, buf.getInt());
        assertEquals(0x00020000, buf.getInt());
        // The entry count is read at byte 24, after the two checked fields and 16 bytes that the
        // test skips.
        buf.position(24);
        int count = buf.getShort();
        Map<Integer, byte[]> entries = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // Each table entry is three big-endian 4-byte fields: the id, the offset into the
            // file, and the length.
            int id = buf.getInt(), offset = buf.getInt(), length = buf.getInt();
            // The range is checked before copying, so a bad table fails with the entry's id
            // instead of an index error.
            assertTrue(offset + length <= buf.capacity(), "entry " + id + " lies past the end of the file");
            entries.put(id, Arrays.copyOfRange(buf.array(), offset, offset + length));
        }
        return entries;
    }

    @Test
    void entriesAndResourceDataAreWrittenAndKept() throws Exception {
        File data = new File(tmp, "doc.txt");
        Files.writeString(data.toPath(), "data fork");
        byte[] finderInfo = new byte[32];
        // Only the first byte is set, which is enough to tell this entry apart from zeros.
        finderInfo[0] = 'T';
        File rsrc = new File(tmp, "rsrc.bin");
        byte[] resource = "resource fork bytes".getBytes(StandardCharsets.US_ASCII);
        Files.write(rsrc.toPath(), resource);

        File dotFile = AppleDouble.addEntry(data, EntryId.FINDER_INFO, finderInfo);
        // The companion file sits in the same folder and is named with ._ before the data file's
        // name.
        assertEquals(new File(tmp, "._doc.txt"), dotFile);
        assertArrayEquals(finderInfo, read(dotFile).get(EntryId.FINDER_INFO));

        // The resource fork is copied from the bytes of another file, and the Finder info written
        // earlier must survive the rewrite.
        AppleDouble.addResouceData(data, rsrc);
        assertArrayEquals(resource, read(dotFile).get(EntryId.RESOURCE_FORK));
        assertArrayEquals(finderInfo, read(dotFile).get(EntryId.FINDER_INFO));

        // an entry added after the resource fork keeps the fork's bytes
        byte[] comment = "a comment".getBytes(StandardCharsets.US_ASCII);
        AppleDouble.addEntry(data, EntryId.COMMENT, comment);
        Map<Integer, byte[]> entries = read(dotFile);
        assertArrayEquals(comment, entries.get(EntryId.COMMENT));
        assertArrayEquals(finderInfo, entries.get(EntryId.FINDER_INFO));
        assertArrayEquals(resource, entries.get(EntryId.RESOURCE_FORK));
    }
}
