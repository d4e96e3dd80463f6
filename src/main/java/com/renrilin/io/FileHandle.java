/*
 * Wraps a RandomAccessFile and its FileChannel for one File, opened read-only or read-write
 * through FileUtilityService. getFileHandle builds and opens the handle in one call. open must run
 * before getFileChannel returns anything, and close releases both the file and the channel. A
 * FileNotFoundException during open is retried once when retry is set, by a recursive call with
 * retry cleared.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

@Deprecated
public class FileHandle {
    private static final Logger log = LoggerFactory.getLogger(FileHandle.class);

    private final File file;
    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /** opens a file handle and returns it, don't forget to close */
    public static FileHandle getFileHandle(File file, boolean write) throws FileNotFoundException, IOException {
        FileHandle fh = new FileHandle(file);
        // The one-argument open passes write as the retry flag too, so only write mode gets a
        // second attempt.
        fh.open(write);
        return fh;
    }

    /** generally, you should prefer getFileHandle */
    public FileHandle(File file) {
        this.file = file;
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public void open(boolean doWrite) throws FileNotFoundException, IOException {
        open(doWrite, doWrite);
    }

    // write = false means read-only; a missing file is retried once when retry is set
    public void open(boolean retry, boolean doWrite) throws FileNotFoundException, IOException {
        boolean failed = false;
        try {
            // A directory leaves both fields null and returns without error, so getFileChannel
            // then returns null.
            if (file.isDirectory()) {
                log.debug("Can't open a handle to a directory. {}", file);
                return;
            }

            if (!doWrite) {
                if (!file.exists()) {
                    throw new FileNotFoundException("File must exist for read-only mode. - file=" + file);
                }
                randomAccessFile = fileUtilityService.newRandomAccessFile(file, "r");
            } else {
                randomAccessFile = fileUtilityService.newRandomAccessFile(file, "rw");
            }
            fileChannel = randomAccessFile.getChannel();
        } catch (FileNotFoundException e) {
            failed = true;
            // Releases anything half-opened before the retry or the rethrow.
            close();
            if (retry) {
                log.info("FileNotFound on first FileChannel open, attempting retry. file={}", file);
            } else {
                throw e;
            }
        } finally {
            if (failed && retry) {
                // Runs after the catch has logged the failure. The nested call has retry false, so
                // a second failure is rethrown instead of looping: open(true, true) fails, then
                // open(false, true) either succeeds or throws.
                open(!retry, doWrite);
            }
        }
    }

    public void close() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                // Close failures are only logged, so close never throws and the channel is still
                // attempted after a file failure.
                log.warn("Problem closing random access file. file={}", file, e);
            }
        }

        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                log.warn("Problem closing channel. file={}", file, e);
            }
            fileChannel = null;
        }
    }

    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /** convenience method - NPE safe and IOException safe. */
    public static void close(FileHandle fileHandle) {
        // Null-tolerant wrapper for finally blocks; IOExceptions are already logged inside close.
        if (fileHandle != null) {
            fileHandle.close();
        }
    }
}
