/*
 * Checks the folders ServerCommonFolders chooses on this Linux host. The user home and library
 * folders follow the user.name and user.home system properties, and root gets a system-wide
 * library folder. The common data, log and cache folders change once the COMMON_DATA_FOLDER
 * setting and the development ENV property are set.
 */
package com.renrilin.os;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerCommonFoldersTest {

    @TempDir
    File tmp;

    @Test
    void foldersForThisOsAndUserAndTheCommonDataOverride() {
        // Both properties are saved and restored in finally because they are JVM-wide and the test
        // overwrites them.
        Map<String, String> saved = Map.of("user.name", System.getProperty("user.name"), "user.home",
                System.getProperty("user.home"));
        try {
            System.setProperty("user.name", "alice");
            System.setProperty("user.home", "/home/alice");
            assertEquals("/home/alice", ServerCommonFolders.getUserHome());
            // For an ordinary user the library folder is a dot folder inside the home, named in
            // lower case: MyApp becomes .myapp.
            assertEquals("/home/alice/.myapp", ServerCommonFolders.getLibrary("MyApp"));
            System.setProperty("user.name", "root");
            // For root the same call gives a folder under /var/lib, and the name keeps its case.
            assertEquals("/var/lib/MyApp", ServerCommonFolders.getLibrary("MyApp"));
        } finally {
            saved.forEach(System::setProperty);
        }

        assertEquals("/repository", ServerCommonFolders.getCommonData("MyApp"));
        // Without the dev setting, the default log folder passed in is returned unchanged.
        assertEquals("/opt/log", ServerCommonFolders.getLogFolder("MyApp", "/opt/log"));
        ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.setValue(tmp.getPath());
        System.setProperty(SystemProperties.ENV, "dev");
        try {
            assertEquals(tmp.getPath(), ServerCommonFolders.getCommonData("MyApp"));
            // a development run keeps logs and caches under the common data folder
            assertEquals(tmp.getPath() + "/log", ServerCommonFolders.getLogFolder("MyApp", "/opt/log"));
            assertEquals(tmp.getPath() + "/cache", ServerCommonFolders.getCacheFolder("MyApp", "/opt/cache"));
        } finally {
            System.clearProperty(SystemProperties.ENV);
            // The setting and the property are reset so that later code sees the defaults again.
            ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.setValue(null);
        }
    }
}
