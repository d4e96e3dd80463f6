/*
 * Exercises the POSIX pipe that PipeFactory.CreatePipe makes for a user and service: a request
 * FIFO and a response FIFO in a directory. The test plays the peer on another thread, reading four
 * bytes from the request FIFO and answering on the response FIFO. Meanwhile the pipe waits for the
 * connection, writes, and reads until the reply is whole. Closing removes both FIFOs and makes
 * later writes fail, and an unknown user fails at lookup.
 */
package com.renrilin.os.pipe;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renrilin.jna.PlatformFactory;
import com.renrilin.os.file.FileStat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipeFactoryTest {

    @TempDir
    File tmp;

    @Test
    void fifoPairExchangesBytesBothWaysWithAPeer() throws Exception {
        String user = System.getProperty("user.name");
        // CreatePipe looks up the user, so without a passwd entry the test is skipped rather than
        // failed.
        assumeTrue(PlatformFactory.getPlatform().getpwnam(user) != null, "the user running the tests has no passwd entry");
        PosixPipe pipe = (PosixPipe) new PipeFactory().CreatePipe(tmp, user, "svc");
        assertTrue(FileStat.getFileStat(pipe.getRequestPath()).isFIFO());
        assertTrue(FileStat.getFileStat(pipe.getResponsePath()).isFIFO());

        // the peer opens the request FIFO first, as the pipe does
        CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> {
            // Opening a FIFO blocks until its other end is opened, so both sides must open the
            // request FIFO before the response FIFO; in the other order each would block on a
            // different FIFO.
            try (DataInputStream requests = new DataInputStream(new FileInputStream(pipe.getRequestPath()));
                    FileOutputStream responses = new FileOutputStream(pipe.getResponsePath())) {
                byte[] request = new byte[4];
                // readFully blocks until all four bytes have arrived, or throws EOFException if
                // the writer closes first.
                requests.readFully(request);
                responses.write("pong".getBytes(StandardCharsets.US_ASCII));
                return new String(request, StandardCharsets.US_ASCII);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        pipe.waitForConnection();
        assertEquals(4, pipe.write("ping".getBytes(StandardCharsets.US_ASCII)));
        byte[] response = new byte[4];
        int n = 0;
        // A pipe read may return fewer bytes than asked, so each pass asks only for what is
        // missing and copies it in at offset n; reads of 1 and then 3 bytes fill positions 0 and 1
        // to 3.
        while (n < 4) {
            byte[] part = new byte[4 - n];
            int read = pipe.read(part);
            assertNotEquals(-1, read, "the pipe ended before the response");
            System.arraycopy(part, 0, response, n, read);
            n += read;
        }
        assertEquals("pong", new String(response, StandardCharsets.US_ASCII));
        // The bounded wait fails the test after five seconds instead of hanging on a stuck peer.
        assertEquals("ping", peer.get(5, TimeUnit.SECONDS));

        pipe.close();
        assertFalse(new File(pipe.getRequestPath()).exists() || new File(pipe.getResponsePath()).exists());
        assertThrows(IOException.class, () -> pipe.write(new byte[1]));
    }

    @Test
    void anUnknownUserFails() {
        // The name is chosen to have no passwd entry; the exact message of the lookup failure is
        // part of what is checked.
        IOException e = assertThrows(IOException.class, () -> new PipeFactory().CreatePipe(tmp, "no-such-user-4242", "svc"));
        assertEquals("Failed to lookup user info", e.getMessage());
    }
}
