package com.renrilin.io;

import java.io.File;

/**
 * How the {@link FileCopier} removes files and directories (temp areas, conflicts, moved sources).
 */
public interface DeleteStrategy {

    /**
     * @return true if the file or directory is gone
     */
    boolean delete(File f);
}
