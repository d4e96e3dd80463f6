/*
 * Checks that MD5Digest yields one MD5Value for the bytes "abc" whatever the input form: byte
 * array, charset-encoded string, ByteBuffer view, incremental updates or file contents.
 */
package com.renrilin.hash;

import com.renrilin.crypto.MD5Value;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class MD5DigestTest {

    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

    @Test
    void digestsBytesBuffersStringsAndFiles(@TempDir Path dir) throws Exception {
        assertEquals(ABC_MD5, MD5Digest.generateChecksum("abc".getBytes(StandardCharsets.US_ASCII)).asHex());
        assertEquals(ABC_MD5, MD5Digest.generateChecksum("abc", StandardCharsets.UTF_8).asHex());

        // only the remaining bytes of a slice count
        ByteBuffer slice = ByteBuffer.wrap("xxabcyy".getBytes(StandardCharsets.US_ASCII), 1, 5).slice();
        // The slice covers "xabcy", and position 1 with limit 4 leaves exactly "abc" remaining, so
        // reading from the backing array's start or to capacity would change the digest.
        slice.position(1).limit(4);
        assertEquals(ABC_MD5, MD5Digest.generateChecksum(slice).asHex());

        MD5Digest digest = new MD5Digest();
        digest.update((byte) 'a');
        // Offset 1 and length 2 pick "bc" out of "zbcz", which completes "abc" after the
        // single-byte update.
        digest.update("zbcz".getBytes(StandardCharsets.US_ASCII), 1, 2);
        MD5Value value = digest.digest();
        assertEquals(ABC_MD5, value.asHex());
        // digest() discards what was accumulated, so an immediate second call yields
        // MD5Value.NULL.
        assertEquals(MD5Value.NULL, digest.digest());

        File file = dir.resolve("abc.txt").toFile();
        Files.writeString(file.toPath(), "abc");
        assertEquals(value, MD5Digest.generateChecksum(file));
        assertThrows(FileNotFoundException.class, () -> MD5Digest.generateChecksum(new File(dir.toFile(), "none")));
    }
}
