/*
 * Maps each constant to its Windows known-folder GUID and asks the shell for the path through JNA.
 */
package com.renrilin.os;

import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;

/**
 * Windows known folders. Their paths are asked of the shell, so they are used on Windows only.
 */
public enum ShellFolder {

    /** The machine's application data, e.g. C:\ProgramData */
    PROGRAMDATA,
    /** The user's local (not roaming) application data, e.g. C:\Users\name\AppData\Local */
    LOCAL_APPDATA;

    public String getAbsolutePath() {
        // Any constant other than PROGRAMDATA maps to LocalAppData, so a new constant needs its
        // own branch here.
        Guid.GUID folderId = this == PROGRAMDATA ? KnownFolders.FOLDERID_ProgramData : KnownFolders.FOLDERID_LocalAppData;
        return Shell32Util.getKnownFolderPath(folderId);
    }
}
