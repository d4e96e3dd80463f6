package com.renrilin.io;

import com.renrilin.io.path.Path;

/**
 * File system facts that {@link java.nio.file.attribute.BasicFileAttributes} does not give.
 */
public interface IFileSystemData {

    /**
     * @return whether names on the file system that holds the path are told apart by letter case
     */
    boolean isCaseSensitive(Path path);
}
