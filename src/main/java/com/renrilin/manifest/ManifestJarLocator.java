/*
 * Searches a root directory recursively for the first .jar file whose name fully matches a
 * case-insensitive regular expression, and returns it wrapped in a ValidationResult. A missing
 * root, a root that is not a directory, or no match each yield a failure at the manifest-jar
 * stage.
 */
package com.renrilin.manifest;

import com.renrilin.io.FileUtilityService;

import java.io.File;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ManifestJarLocator {
    private final String rootSearchPath;
    private final String manifestJarFilenamePattern;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public ManifestJarLocator(String rootSearchPath, String manifestJarFilenamePattern) {
        this.rootSearchPath = Objects.requireNonNull(rootSearchPath);
        this.manifestJarFilenamePattern = Objects.requireNonNull(manifestJarFilenamePattern);
    }

    public ValidationResult<File> execute() {
        File rootFolder = fileUtilityService.newFile(rootSearchPath);

        if (!rootFolder.exists()) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.LOCATE_MANIFEST_JAR,
                    String.format("Specified folder does not exist: %s", rootFolder.getAbsolutePath()));
        }
        if (!rootFolder.isDirectory()) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.LOCATE_MANIFEST_JAR,
                    String.format("Specified folder is not a folder: %s", rootFolder.getAbsolutePath()));
        }

        // The pattern must match the entire file name because matches() is used below; e.g.
        // manifest-.*\.jar accepts Manifest-1.jar, but the pattern manifest alone matches nothing.
        Pattern pattern = Pattern.compile(manifestJarFilenamePattern, Pattern.CASE_INSENSITIVE);
        String[] extensions = { "jar" };

        // All jar files are listed before filtering; if several match, the first in listing order
        // is returned.
        Optional<File> manifestJar = FileUtils.listFiles(rootFolder, extensions, true)
                .stream()
                .filter(file -> pattern.matcher(file.getName()).matches())
                .findFirst();

        if (manifestJar.isEmpty()) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.LOCATE_MANIFEST_JAR,
                    String.format("Could not locate manifest JAR '%s' in folder '%s'", manifestJarFilenamePattern, rootSearchPath));
        }

        return ValidationResult.success(manifestJar.get());
    }
}
