/*
 * Exercises FileUtilityService end to end on a temporary folder. It covers byte and text IO,
 * copying, checksums checked against commons-codec, deletion and owner permissions, path string
 * helpers, zip and gzip round trips, POSIX calls, Unicode and case handling of paths, and URL
 * checks against a local HTTP server. Each test uses one shared instance, except one that builds a
 * second instance from a lambda.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.Path;
import com.renrilin.jna.types.Stat;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.NotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilityServiceTest {

    @TempDir
    File tmp;

    private final FileUtilityService fus = new FileUtilityService();

    private File write(String relative, String content) throws IOException {
        File f = new File(tmp, relative);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return f;
    }

    @Test
    void writesReadsCopiesHashesAndDeletes() throws Exception {
        File nested = new File(tmp, "a/b/c");
        assertTrue(fus.mkdirs(nested));
        // ensureDir on a folder that already exists still returns true.
        assertTrue(fus.ensureDir(nested));

        String path = new File(nested, "data.bin").getPath();
        byte[] bytes = "hello, world".getBytes(StandardCharsets.UTF_8);
        // The durable write returns the number of bytes written, here the 12 bytes of the UTF-8
        // text.
        assertEquals(bytes.length, fus.writeBytesDurable(path, bytes));
        fus.writeBytesParanoid(path, bytes);
        assertArrayEquals(bytes, fus.readBytes(path));
        // The text read is expected to end with a newline the file does not hold.
        assertEquals("hello, world\n", fus.readTextFile(path));

        assertTrue(new File(tmp, "copies").mkdir());
        File copy = fus.copyFile(new File(path), new File(tmp, "copies")); // an existing dir gets it inside
        assertEquals(new File(tmp, "copies/data.bin"), copy);
        assertTrue(fus.verifyFileChecksum(new File(path), copy));

        // All four checksums are compared with commons-codec results for the same bytes.
        assertEquals(DigestUtils.md5Hex(bytes), fus.generateFileChecksum(copy).asHex());
        assertEquals(DigestUtils.md5Hex(bytes), fus.generateMD5Checksum(copy));
        assertEquals(DigestUtils.sha1Hex(bytes), fus.generateSHA1Checksum(copy));
        assertEquals(new SHA256Value(DigestUtils.sha256(bytes)), fus.generateSha256Checksum(copy));
        assertThrows(IOException.class, () -> fus.generateSha256Checksum(new File(tmp, "missing")));

        write("copies/x.log", "1");
        write("copies/y.log", "2");
        // Only the names matching the regex are deleted, and the count of deleted files, 2, is
        // returned.
        assertEquals(2, fus.deleteFiles(new File(tmp, "copies"), ".*\\.log"));
        assertTrue(fus.deleteAll(new File(tmp, "a")));
        assertFalse(new File(tmp, "a").exists());

        File temp = fus.createTempFile("fus", ".tmp");
        assertTrue(temp.exists());
        // The exact set compared below means every permission except owner read and write must end
        // up cleared.
        fus.setFileOwnerPermissions(temp.toPath(),
            new FileUtility.SimpleFilePermissions().setRead(true).setWrite(true), true);
        assertEquals(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            Files.getPosixFilePermissions(temp.toPath()));
        fus.forceDelete(temp);
        assertFalse(temp.exists());
    }

    @Test
    void pathHelpers() {
        assertEquals("c:/dir/f", fus.fixSeparators("c:\\dir\\f"));
        // Backslashes become slashes only in the drive-letter form. Otherwise a backslash is kept.
        assertEquals("dir\\f", fus.fixSeparators("dir\\f")); // a backslash is a name character here
        assertEquals("C/Users/x", fus.nonAbsolute("C:\\Users\\x"));
        assertTrue(fus.isParent("/a/b", "/a/b/c"));
        // /a/bc is not under /a/b: the match must stop at a path separator, not halfway through a
        // name.
        assertFalse(fus.isParent("/a/b", "/a/bc"));
        // The suffix goes before the last extension only, so a.tar.gz becomes a.tar_v2.gz.
        assertEquals("dir/a.tar_v2.gz", fus.inject("dir/a.tar.gz", "_v2"));
        assertEquals(fus.getSafePath(tmp), tmp.getAbsolutePath());
        assertTrue(fus.ensurePath(new File("bare-name.txt"))); // its folder is the working directory
    }

    @Test
    void copyingAMissingFileFailsAndCreatesNothing() {
        File orig = new File(tmp, "missingDir/missing.txt");
        File copy = new File(tmp, "copy.txt");
        assertThrows(IOException.class, () -> fus.copyFile(orig, copy));
        // A failed copy must not create the source's missing parent folder or the target file.
        assertFalse(orig.getParentFile().exists());
        assertFalse(copy.exists());
    }

    @Test
    void zipsAndUnzipsATreeAndUnzipMergesIntoExistingFolders() throws Exception {
        write("tree/a.txt", "alpha");
        write("tree/sub/b.txt", "bravo");
        new File(tmp, "tree/empty").mkdirs();
        List<String> started = new ArrayList<>();

        // The callback runs for each entry as it starts, including the root folder and the empty
        // subfolder.
        File archive = fus.zip(new File(tmp, "tree"), new File(tmp, "tree.zip"), f -> started.add(f.getName()));
        assertTrue(started.containsAll(List.of("tree", "a.txt", "sub", "b.txt", "empty")), started.toString());

        File out = new File(tmp, "out");
        out.mkdir();
        fus.unzip(archive, out);
        write("out/tree/a.txt", "changed");
        // The second unzip finds the folders already there. It merges into them and overwrites the
        // changed file with the archived content.
        fus.unzip(archive, out); // directories already exist: merged, files overwritten
        assertEquals("alpha", Files.readString(new File(out, "tree/a.txt").toPath()));
        assertEquals("bravo", Files.readString(new File(out, "tree/sub/b.txt").toPath()));
        assertTrue(new File(out, "tree/empty").isDirectory());
    }

    @Test
    void unzipRefusesEntriesThatLeaveTheOutputFolder() throws Exception {
        File archive = new File(tmp, "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
            zos.putNextEntry(new ZipEntry("ok.txt"));
            zos.write(1);
            // This entry's name climbs out of the output folder. Unzip must throw
            // PathTraversalException and must not write evil.txt beside it.
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(2);
        }
        File out = new File(tmp, "out");
        out.mkdir();
        assertThrows(FileUtility.PathTraversalException.class, () -> fus.unzip(archive, out));
        assertFalse(new File(tmp, "evil.txt").exists());
        assertThrows(IOException.class, () -> fus.unzip(archive, new File(tmp, "no-such-dir")));
    }

    @Test
    void gzipRoundTripChecksTheControlAndStopsWhenItThrows() throws Exception {
        byte[] data = new byte[2 * 1024 * 1024];
        // A fixed seed makes the 2 MiB of data the same on every run. Random bytes barely
        // compress, so both directions move about 2 MiB.
        new Random(42).nextBytes(data);
        File in = new File(tmp, "in.bin");
        Files.write(in.toPath(), data);
        File gz = new File(tmp, "in.bin.gz");
        File back = new File(tmp, "back.bin");
        AtomicInteger checks = new AtomicInteger();

        fus.gzip(in, gz, checks::incrementAndGet);
        fus.gunzip(gz, back, checks::incrementAndGet);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // At about one check per 512 KB, each direction makes about 4 checks, about 8 in all. The
        // bound of 6 leaves some slack.
        assertTrue(checks.get() >= 6, "checks=" + checks); // about one per 512 KB each way

        CompressionIOException e = assertThrows(CompressionIOException.class,
            () -> fus.gzip(in, new File(tmp, "stopped.gz"), () -> { throw new IOException("stop"); }));
        assertEquals("stop", e.getCause().getMessage());
        assertThrows(CompressionIOException.class, () -> fus.gunzip(in, new File(tmp, "x"))); // not gzip data
    }

    @Test
    void posixCallsGoThroughThePlatform() throws Exception {
        File file = write("f.txt", "12345");
        File link = new File(tmp, "link");

        assertTrue(fus.symlink(file.getPath(), link.getPath()));
        assertTrue(fus.isSymlink(link));
        assertFalse(fus.isSymlink(file));
        assertEquals(file.getPath(), fus.readlink(link));
        assertTrue(fus.lstat(link).isSymlink());
        assertTrue(fus.isSymlink(fus.lstat(link).getMode()));

        Stat stat = fus.lstat(file);
        assertEquals(5, stat.getSize());
        assertTrue(fus.isRegularFile(stat.getMode()));
        // 0640 is octal: read and write for the owner, read for the group. The mode read back is
        // masked to the same value. 0444 has no write bit, so it is not user-writable.
        assertTrue(fus.chmod(file, 0640));
        assertEquals(0640, fus.getPermissions(fus.lstat(file).getMode()));
        assertFalse(fus.isUserWritable(0444));
        // Changing owner and group to the values the file already has needs no extra privilege.
        assertTrue(fus.chown(file, stat.getUid(), stat.getGid()));
        assertTrue(fus.lchown(link, stat.getUid(), stat.getGid()));
        assertNotNull(fus.statvfs(tmp));
        assertTrue(fus.statvfs(tmp).getBlocks() > 0);

        assertTrue(fus.unlink(link.getPath()));
        assertFalse(fus.symlinkExists(link));
        assertTrue(file.exists());
        // After unlink, lstat returns null for the link. The target file survives, and chmod
        // through the missing link returns false.
        assertNull(fus.lstat(link));
        assertFalse(fus.isSpecialFile(file));
        assertFalse(fus.isSpecialFile(link));
        assertFalse(fus.chmod(link, 0600));
        // readlink on a regular file gives null, not an exception.
        assertNull(fus.readlink(file));
    }

    @Test
    void pathOnDiskAndCaseSensitivity() throws Exception {
        // The name is written as e followed by a combining acute accent. getPathOnDisk keeps that
        // form, while getNormalizedPath gives the single composed character.
        File file = write("Caf\u0065\u0301.txt", "x"); // decomposed name
        assertEquals(file.getAbsolutePath(), fus.getPathOnDisk(file, false));
        assertEquals(new File(tmp, "Caf\u00e9.txt").getAbsolutePath(), fus.getNormalizedPath(file, false));

        assertTrue(fus.isCaseSensitive(new Path(file.getPath(), false))); // Linux file systems tell case apart
        // A NUL in the name is rejected by NIO, so the answer comes from the parent folder.
        assertTrue(fus.isCaseSensitive(new Path(file.getPath() + "\0s", false))); // a name NIO refuses: its parent decides
        assertFalse(fus.isAnyComponentCaseInsensitive(new Path(tmp.getPath(), true)));

        // A file system data source that ignores case makes every path count as case-insensitive.
        FileUtilityService insensitive = new FileUtilityService(path -> false);
        assertTrue(insensitive.isAnyComponentCaseInsensitive(new Path(tmp.getPath(), true)));
        assertEquals(file.getAbsolutePath(), insensitive.getPathOnDisk(file, false)); // Linux keeps the path
    }

    @Test
    void urlChecksAndDownloadsAgainstALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "manifest".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/file");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // The handler answers 200 for /file and 404 for anything else. A length of -1 sends no
            // body, which HEAD and 404 replies both use.
            exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : body.length);
            if (found && !head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            fus.verifyFileExistsAtURL(new URL(base + "/file"));
            // A 404 is expected to surface as the jakarta NotFoundException.
            assertThrows(NotFoundException.class, () -> fus.verifyFileExistsAtURL(new URL(base + "/none")));

            File downloaded = fus.copyURLToFile(new URL(base + "/file"));
            assertEquals("manifest", Files.readString(downloaded.toPath()));
            downloaded.delete();
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
