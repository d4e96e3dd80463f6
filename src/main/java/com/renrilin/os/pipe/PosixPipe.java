/*
 * Creates a pair of named FIFOs in a data directory: one that this process writes requests into
 * and one it reads responses from. Both are made owner-only and handed to a given user. Calls must
 * come in order: init creates the FIFOs, waitForConnection opens them, read and write use them,
 * and close releases them. The closed flag and the waitingForConnect flag are shared so that
 * close, called from another thread, can break a waitForConnection that is still blocked opening a
 * FIFO.
 */
package com.renrilin.os.pipe;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.Platform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.libc.Libc;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

public class PosixPipe implements IPipe {
    Logger log = LoggerFactory.getLogger(PosixPipe.class);

    private final String userName;
    private final FileUtilityService fileUtilityService;
    private final Platform platform;
    private final String requestPath;
    private final String responsePath;
    private final AtomicBoolean waitingForConnect = new AtomicBoolean(false);
    private volatile boolean closed = false;

    protected OutputStream requestStream;
    protected InputStream responseStream;

    public PosixPipe(File dataPath, String userName, String pipeName, Platform platform, FileUtilityService fileUtilityService) {
        this.userName = userName;
        this.fileUtilityService = fileUtilityService;
        this.platform = platform;
        // For example, a data path of /var/data and pipe name svc give /var/data/svc-request and
        // /var/data/svc-response.
        this.requestPath = Path.of(dataPath.getAbsolutePath(), pipeName+"-request").toString();
        this.responsePath = Path.of(dataPath.getAbsolutePath(), pipeName+"-response").toString();
    }

    public void init() throws IOException, PlatformException {
        // clean up stale pipe files
        fileUtilityService.deleteAll(requestPath);
        fileUtilityService.deleteAll(responsePath);

        // 0600 is a Java octal literal, giving the owner read and write access only; any nonzero
        // return counts as failure.
        int result = platform.mkfifo(requestPath, (short)0600);
        if(result != 0) {
            throw new IOException("mkfifo failed for "+requestPath);
        }
        log.debug("Creating {}", responsePath);

        result = platform.mkfifo(responsePath, (short)0600);
        if(result != 0) {
            throw new IOException("mkfifo failed for "+responsePath);
        }

        Libc.passwd userInfo = platform.getpwnam(userName);
        if(userInfo == null) {
            throw new IOException("Failed to lookup user info");
        }
        log.debug("Changing owner to {} ({}.{})", userName, userInfo.pw_uid, userInfo.pw_gid);

        // The chown to the user's uid and gid lets that user open FIFOs that are otherwise
        // owner-only.
        result = platform.chown(requestPath, userInfo.pw_uid, userInfo.pw_gid);
        if(result != 0) {
            throw new IOException("chown failed for "+requestPath);
        }

        result = platform.chown(responsePath, userInfo.pw_uid, userInfo.pw_gid);
        if(result != 0) {
            throw new IOException("chown failed for "+responsePath);
        }

        // Resetting the flag lets an instance that was closed be initialised again.
        closed = false;
    }

    public void waitForConnection() throws IOException {
        // A concurrent second caller fails here; the flag is cleared in the finally block, so
        // calls made one after another are allowed.
        boolean ok = waitingForConnect.compareAndSet(false,true);
        if(!ok) {
            throw new IllegalStateException("waitForConnection called twice");
        }

        try {
            // Opening a FIFO blocks until the other end is opened. This line waits for a reader of
            // the request FIFO, then the next line waits for a writer of the response FIFO.
            this.requestStream = fileUtilityService.newFileOutputStream(requestPath);
            this.responseStream = fileUtilityService.newFileInputStream(responsePath);
            if(closed) {
                // close() may have looked at the streams before they were set, so they are closed here.
                this.requestStream.close();
                this.responseStream.close();
                throw new IOException("Pipe closed while waiting for connection");
            }
        } finally {
            // Once this is cleared, close no longer opens the FIFO ends to release a waiter.
            waitingForConnect.set(false);
        }

    }

    public int read(byte[] buffer) throws IOException {
        if(closed) {
            throw new IOException("Pipe is closed");
        }
        // This needs a completed waitForConnection, because the stream is null until then; it
        // returns -1 once the peer closes its end.
        return responseStream.read(buffer);
    }

    public int write(byte[] buffer) throws IOException {
        if(closed) {
            throw new IOException("Pipe is closed");
        }

        requestStream.write(buffer);
        // OutputStream.write either writes every byte or throws, so the full length is reported.
        return buffer.length;
    }

    public void close() throws IOException {
        // The flag is set first so that a waitForConnection which is released below sees it and
        // closes its own streams.
        closed = true;

        // open and close the pipes to unblock a pending waitForConnection
        if(waitingForConnect.get()) {
            // These open the opposite ends in the same order the waiter opens them, so both of its
            // blocking opens can complete.
            FileInputStream closeRequestStream = fileUtilityService.newFileInputStream(requestPath);
            FileOutputStream closeResponseStream = fileUtilityService.newFileOutputStream(responsePath);
            closeRequestStream.close();
            closeResponseStream.close();
        }

        // Both streams are still null if no connection was made.
        if(requestStream != null) {
            requestStream.close();
        }
        if(responseStream != null) {
            responseStream.close();
        }

        // cleanup files
        fileUtilityService.deleteAll(requestPath);
        fileUtilityService.deleteAll(responsePath);
    }

    public String getUserName() {
        return userName;
    }
    public String getRequestPath() {
        return requestPath;
    }

    public String getResponsePath() {
        return responsePath;
    }

    public int available() throws IOException {
        // Like read, this needs a completed connection.
        return responseStream.available();
    }

}
