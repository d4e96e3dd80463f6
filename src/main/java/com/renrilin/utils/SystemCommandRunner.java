/*
 * Launches a command with ProcessBuilder and closes its input. It drains standard error on a
 * helper thread and standard output on the caller's thread, then waits for exit and for the
 * helper. Buffers are set through the fluent stdOut and stdErr methods before start(). Either may
 * be left null, and that stream is then discarded.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Runs an operating system command, appending what it writes to standard output and standard error to the given
 * buffers. start() returns once the command has exited and both streams are read to their end.
 */
public class SystemCommandRunner {

    private static final Logger log = LoggerFactory.getLogger(SystemCommandRunner.class);

    private final String[] command;
    private StringBuilder stdOut;
    private StringBuilder stdErr;

    public SystemCommandRunner(String... command) {
        this.command = command;
    }

    public SystemCommandRunner stdOut(StringBuilder stdOut) {
        this.stdOut = stdOut;
        return this;
    }

    public SystemCommandRunner stdErr(StringBuilder stdErr) {
        this.stdErr = stdErr;
        return this;
    }

    /**
     * @return the command's exit code
     */
    public int start() throws IOException, InterruptedException {
        log.trace("Running {}", Arrays.asList(command));
        Process process = new ProcessBuilder(command).start();
        // Closing input gives the command end-of-file at once, so a command that reads its input
        // does not wait on it.
        process.getOutputStream().close();
        // standard error is read on its own thread, so neither stream can fill up and stall the command
        Thread errReader = new Thread(() -> read(process.getErrorStream(), stdErr), "SystemCommandRunner-stderr");
        // As a daemon, the reader does not keep the JVM alive if the command's standard error
        // never closes.
        errReader.setDaemon(true);
        errReader.start();
        read(process.getInputStream(), stdOut);
        int exitCode = process.waitFor();
        // Joining after waitFor ensures all of standard error is in its buffer before the exit
        // code is returned.
        errReader.join();
        return exitCode;
    }

    private static void read(InputStream in, StringBuilder buffer) {
        char[] chars = new char[4096];
        try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
            int n;
            while ((n = reader.read(chars)) != -1) {
                // With no buffer, the stream is still read to its end, just not kept.
                if (buffer != null) {
                    // The lock keeps the two threads' appends apart when one builder is given for
                    // both streams.
                    synchronized (buffer) {
                        buffer.append(chars, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // A read failure ends only that stream's copy; start() still waits for the exit code.
            log.debug("Stopped reading command output: {}", e.toString());
        }
    }
}
