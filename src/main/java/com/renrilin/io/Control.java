/*
 * Callback that a long transfer calls again and again; an IOException it throws ends the transfer.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * Checked periodically during a long transfer (gzip, gunzip). Throwing stops the transfer.
 */
public interface Control {

    void check() throws IOException;
}
