package com.renrilin.io;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The zip output stream that {@link FileUtility} writes archives with; it carries the caller's callback along with
 * the archive being written.
 */
public class C42ZipOutputStream extends ZipOutputStream {

    private final IZipCallBack callback;

    public C42ZipOutputStream(OutputStream out, IZipCallBack callback) {
        super(out);
        this.callback = callback;
    }
}
