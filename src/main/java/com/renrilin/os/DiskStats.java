package com.renrilin.os;

/**
 * Free and total bytes of the volume that holds a path. Free bytes are those usable by an unprivileged user.
 */
public record DiskStats(long freeBytes, long totalBytes)
{
}
