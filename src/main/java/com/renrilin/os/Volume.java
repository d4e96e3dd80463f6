package com.renrilin.os;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Represents a file system root for a volume (drive).
 * </p>
 *
 */
public record Volume(String name, File rootDir) implements Comparable<Volume>
{
    /**
     * Orders by name, then by root dir, so volumes with the same name but different dirs never
     * compare as equal.
     */
    @Override
    public int compareTo(@NotNull Volume o)
    {
        int compare = name.compareTo(o.name);
        if (compare == 0)
        { // if the names match, compare the root dirs
            compare = rootDir.compareTo(o.rootDir);
        }
        return compare;
    }
}
