package com.renrilin.os.pipe;

import com.renrilin.jna.PlatformException;

import java.io.Closeable;
import java.io.IOException;

/**
 * The server end of a local pipe that one user's process connects to: requests are written to it and responses read
 * from it.
 */
public interface IPipe extends Closeable {

    /** Creates the pipe so that a peer can open it. */
    void init() throws IOException, PlatformException;

    /** Blocks until a peer has opened the pipe, or the pipe is closed. */
    void waitForConnection() throws IOException;

    /** @return the number of bytes read, or -1 at the end of the stream */
    int read(byte[] buffer) throws IOException;

    /** @return the number of bytes written */
    int write(byte[] buffer) throws IOException;
}
