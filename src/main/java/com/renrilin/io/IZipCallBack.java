/*
 * Callback with one method, fileStarted, which receives each file or directory as it enters the
 * archive.
 */
package com.renrilin.io;

import java.io.File;

/**
 * Told of each file or directory as {@link FileUtility#zip(File[], File, java.io.FileFilter, IZipCallBack)} adds it.
 */
public interface IZipCallBack {

    void fileStarted(File file);
}
