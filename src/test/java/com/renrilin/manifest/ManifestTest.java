/*
 * Builds small installation trees in a temporary directory and checks the two locators. Each
 * locator returns a ValidationResult that holds either a value or a failure tagged with the stage
 * that failed.
 */
package com.renrilin.manifest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ManifestTest {

    @TempDir
    Path root;

    private void write(String relative, String content) throws Exception {
        Path p = root.resolve(relative);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
    }

    @Test
    void hashesInstallationFilesByName() throws Exception {
        write("Core.jar", "core");
        write("lib/util.jar", "util");
        write("plugins/util.jar", "util");
        write("lib/manifest.jar", "manifest");
        write("lib/readme.txt", "text");
        write("skip/other.jar", "other");
        String[] jars = { "jar" };

        // The result maps the lower-cased names of files with a listed extension to the SHA-1 hex
        // of their contents. The manifest jar is skipped despite its different case, readme.txt by
        // its extension and the skip folder by the exclusion list, while the two identical
        // util.jar copies merge into one key.
        ValidationResult<Map<String, String>> result = new InstallationFilesLocator(root.toString(), "MANIFEST.jar",
                jars, new String[] { root.resolve("skip").toString() }).execute();
        assertTrue(result.isSuccess(), String.valueOf(result));
        assertEquals(Map.of("core.jar", DigestUtils.sha1Hex("core"), "util.jar", DigestUtils.sha1Hex("util")),
                result.getValue());

        write("plugins/util.jar", "changed");
        // Once the two util.jar copies differ, hashing fails at GENERATE_ACTUAL_HASHCODES and the
        // message names the file.
        result = new InstallationFilesLocator(root.toString(), "manifest.jar", jars).execute();
        assertEquals(ValidationResult.Failure.Stage.GENERATE_ACTUAL_HASHCODES, result.getFailure().getStage());
        assertTrue(result.getFailure().getMessage().contains("util.jar"));

        // A missing root fails earlier, at READ_SEARCH_PATH.
        result = new InstallationFilesLocator(root.resolve("none").toString(), "manifest.jar", jars).execute();
        assertEquals(ValidationResult.Failure.Stage.READ_SEARCH_PATH, result.getFailure().getStage());
    }

    @Test
    void locatesManifestJar() throws Exception {
        write("app/lib/Manifest-1.2.jar", "m");
        write("app/lib/manifest-1.2.txt", "not a jar");
        // The search goes into subfolders and matches names ignoring case; the .txt file is
        // rejected because the pattern ends in .jar.
        ValidationResult<File> found = new ManifestJarLocator(root.toString(), "manifest-[0-9.]+\\.jar").execute();
        assertEquals(root.resolve("app/lib/Manifest-1.2.jar").toFile(), found.getValue());

        // The pattern has to match the whole name, so manifest alone finds nothing, and a failed
        // result holds a null value.
        ValidationResult<File> missing = new ManifestJarLocator(root.toString(), "manifest").execute();
        assertEquals(ValidationResult.Failure.Stage.LOCATE_MANIFEST_JAR, missing.getFailure().getStage());
        assertNull(missing.getValue());
        // A root that is a file rather than a folder fails.
        ValidationResult<File> notFolder = new ManifestJarLocator(root.resolve("app/lib/Manifest-1.2.jar").toString(),
                ".*").execute();
        assertFalse(notFolder.isSuccess());
    }
}
