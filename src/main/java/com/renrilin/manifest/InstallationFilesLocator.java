/*
 * Walks a directory tree for files with the given extensions and builds a map from lower-cased
 * file name to the lower-case SHA-1 hex of the file's content. The manifest file itself and
 * anything under an excluded path are skipped. execute() returns the map as a successful
 * ValidationResult; it returns a failure at the read stage when the root is unusable, and at the
 * hash stage when hashing throws or one file name carries two different contents. File access goes
 * through the FileUtilityService field.
 */
package com.renrilin.manifest;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class InstallationFilesLocator {
    private static final Logger log = LoggerFactory.getLogger(InstallationFilesLocator.class);
    private final String rootSearchPath;
    private final String manifestFilename;
    private final String[] fileExtensions;
    private final String[] excludePaths;
    /**
     * Protected and not final, so the file and stream factory can be replaced after construction;
     * execute() and generateSha1 both go through it.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * Delegates with an empty exclude list, so no path is excluded.
     */
    public InstallationFilesLocator(String rootSearchPath, String manifestFilename, String[] fileExtensions) {
        this(rootSearchPath, manifestFilename, fileExtensions, new String[0]);
    }

    public InstallationFilesLocator(String rootSearchPath, String manifestFilename, String[] fileExtensions, String[] excludePaths) {
        this.rootSearchPath = Objects.requireNonNull(rootSearchPath);
        this.manifestFilename = Objects.requireNonNull(manifestFilename);
        this.fileExtensions = Objects.requireNonNull(fileExtensions);
        this.excludePaths = Objects.requireNonNull(excludePaths);
    }

    public ValidationResult<Map<String, String>> execute() {
        File searchPath = fileUtilityService.newFile(rootSearchPath);

        log.debug("Root search location: {}", searchPath.getPath());
        log.debug("Exclude paths: {}", Arrays.asList(excludePaths));
        if (!searchPath.isDirectory() || !searchPath.exists() || !searchPath.canRead()) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.READ_SEARCH_PATH, String.format("Installation folder does not exist or cannot be read: %s", searchPath.getAbsolutePath()));
        }

        // Recursive walk; commons-io matches the extensions as file name suffixes, given without a
        // leading dot, e.g. jar.
        Iterator<File> fileIterator = FileUtils.iterateFiles(searchPath, fileExtensions, true);
        Map<String, String> fileMap = new HashMap<>();
        // Declared outside the loop so the catch block can name the file being processed when
        // hashing fails; it stays null if the iterator throws before the first file.
        String currentFilename = null;
        try {
            files:
            while(fileIterator.hasNext()) {
                File file = fileIterator.next();
                currentFilename = file.getName().toLowerCase();

                // Case is ignored on both sides, so manifest.jar and MANIFEST.JAR are both skipped
                // wherever they sit in the tree.
                if(currentFilename.equalsIgnoreCase(manifestFilename)) {
                    log.debug("Skipping manifest jar: {}", file.getPath());
                    continue;
                }

                for (String excludePath : excludePaths) {
                    Path comparableFilePath = Paths.get(file.getPath());
                    Path comparableExcludePath = Paths.get(excludePath);
                    // Path.startsWith compares whole name elements: an exclude path of lib/ext
                    // skips lib/ext/a.jar but not lib/extra/a.jar. The file path keeps the root
                    // search path as its prefix, so exclude paths have to be written in that same
                    // form.
                    if(comparableFilePath.startsWith(comparableExcludePath)) {
                        log.debug("Excluding: {}", file.getPath());
                        continue files;
                    }
                }

                log.debug("Including: {}", file.getPath());

                // Hashing reads the whole file; an IO error here ends the walk through the catch
                // below.
                String hashCode = generateSha1(file).toLowerCase();
                String existingHashCode = fileMap.get(currentFilename);

                // If we see the same file twice (i.e., FOO/blammo.txt and BAR/blammo.txt), we should fail whenever
                // the same filename appears to have different hashcodes. For example, we don't want
                // FOO/blammo.txt and BAR/blammo.txt to have different hashcodes.
                if(existingHashCode != null) {
                    if(!hashCode.equals(existingHashCode)) {
                        return ValidationResult.failure(ValidationResult.Failure.Stage.GENERATE_ACTUAL_HASHCODES,
                                String.format("Duplicate filename encountered: %s", currentFilename));
                    }
                }
                else {
                    // Only the first hash for a name is stored; a later file with the same name
                    // and an equal hash is accepted and adds nothing. Because keys are
                    // lower-cased, Foo.txt and foo.txt in different folders count as the same
                    // name.
                    fileMap.put(currentFilename, hashCode);
                }
            }
        }
        catch(Exception e) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.GENERATE_ACTUAL_HASHCODES,
                    String.format("Error generating actual hashcode for filename '%s'", currentFilename), e);
        }

        return ValidationResult.success(fileMap);
    }

    /**
     * Try-with-resources closes the stream even when digesting fails, and the exception propagates
     * to execute().
     */
    private String generateSha1(File file) throws Exception {
        try (InputStream fis = fileUtilityService.newFileInputStream(file)) {
            String sha = DigestUtils.sha1Hex(fis);
            log.debug("Generated SHA1 for file '{}', length: {}: {}", file.getAbsolutePath(), file.length(), sha);
            return sha;
        }
    }
}
