/*
 * Abstracts platform queries for drive type and directory disk statistics.
 */
package com.renrilin.os;

import java.io.File;
import java.util.Optional;

public interface IFileSystem
{
    int getDriveType(String rootPathName);

    Optional<DiskStats> getDiskStats(File dir);
}
