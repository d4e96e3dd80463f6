/*
 * Keeps a Windows file-attribute bitmask in memory. The mask is read once from a file, given as a
 * raw int, or starts at 0. Queries test bits and setters change only the in-memory mask. The shown
 * code never writes the mask back to a file.
 */
package com.renrilin.os.win.io;

import com.renrilin.jna.win32.Win32JnaUtility;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.io.File;

/**
 * Util object for managing the attributes of an underlying file on Windows.
 */
public class FileAttributes {

    private int attributes;

    public FileAttributes() {
        this(0);
    }

    public FileAttributes(File file) {
        // If the lookup fails, no attribute flag is stored.
        final int result = new Win32JnaUtility().GetFileAttributes(file.getAbsolutePath());
        // INVALID_FILE_ATTRIBUTES has every bit set, so keeping it would make every hasAttribute
        // check true.
        this.attributes = result == WinBase.INVALID_FILE_ATTRIBUTES ? 0 : result;
    }

    public FileAttributes(int attributes) {
        this.attributes = attributes;
    }

    public boolean isReadOnly() {
        return hasAttribute(Kernel32.FILE_ATTRIBUTE_READONLY);
    }

    public boolean isHidden() {
        return hasAttribute(Kernel32.FILE_ATTRIBUTE_HIDDEN);
    }

    public boolean isSystem() {
        return hasAttribute(Kernel32.FILE_ATTRIBUTE_SYSTEM);
    }

    public boolean hasAttribute(int attribute) {
        // Every bit of the argument must be set. With mask 0x3, the attribute 0x3 is true; with
        // mask 0x1, it is false. An argument of 0 is always true.
        return (attributes & attribute) == attribute;
    }

    public boolean setIsReadOnly(boolean value) {
        return setAttribute(Kernel32.FILE_ATTRIBUTE_READONLY, value);
    }

    public boolean setIsHidden(boolean value) {
        return setAttribute(Kernel32.FILE_ATTRIBUTE_HIDDEN, value);
    }

    public boolean setIsSystem(boolean value) {
        return setAttribute(Kernel32.FILE_ATTRIBUTE_SYSTEM, value);
    }

    public int getAttributes() {
        return attributes;
    }

    public boolean add(int attribute) {
        return setAttribute(attribute, true);
    }

    public boolean remove(int attribute) {
        return setAttribute(attribute, false);
    }

    public boolean setAttribute(int attribute, boolean value) {
        // Returns true only when the mask actually changed.
        if (hasAttribute(attribute) != value) {
            if (value) {
                attributes |= attribute; //add flag
            } else {
                // XOR clears the bits only because this branch runs when all of them are set. For
                // example, removing 0x1 from 0x21 leaves 0x20.
                attributes ^= attribute; //remove flag
            }
            return true;
        }
        return false;
    }
}
