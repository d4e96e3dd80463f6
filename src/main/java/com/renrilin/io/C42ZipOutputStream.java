/*
 * A ZipOutputStream writing to the given output stream, with all entry handling inherited.
 */
package com.renrilin.io;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The zip output stream that {@link FileUtility} writes archives with; FileUtility itself tells the callback of each
 * file it adds.
 */
public class C42ZipOutputStream extends ZipOutputStream {

    public C42ZipOutputStream(OutputStream out, IZipCallBack callback) {
        super(out);
    }
}
