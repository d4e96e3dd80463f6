/*
 * Checks that a directory is writable by creating a uniquely named subfolder under rootPath,
 * creating a file in it, writing the bytes of "c", and deleting both. Any failing step surfaces as
 * an IOException. Cleanup runs before the attempt and again in finally, whatever the outcome.
 */
package com.renrilin.io;

import com.renrilin.utils.UniqueId;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteAccessTest {

    private final static String DEFAULT_FOLDER_NAME_PREFIX = ".testWriteFolder";
    private final static String DEFAULT_FILE_NAME_PREFIX = ".testWriteFile";
    private static final byte[] FILE_CONTENTS = "c".getBytes();

    private final String rootPath;
    private final String parentFolderName;
    private final String filename;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public WriteAccessTest(String rootPath) {
        this.rootPath = rootPath;
        // Folder and file share one suffix, so each instance works on its own pair of names.
        long suffix = UniqueId.generateId();
        parentFolderName = DEFAULT_FOLDER_NAME_PREFIX + suffix;
        filename = DEFAULT_FILE_NAME_PREFIX + suffix;
    }

    public void performTest() throws IOException {
        // A null root fails here with a NullPointerException before any path is built.
        Preconditions.checkNotNull(rootPath);
        String absoluteDirectoryPath = rootPath + "/" + parentFolderName;
        String absoluteFilePath = absoluteDirectoryPath + "/" + filename;
        File newDirectory = fileUtilityService.newFile(absoluteDirectoryPath);
        File newFile = fileUtilityService.newFile(absoluteFilePath);
        cleanup(newDirectory, newFile); // attempt to clean up from previous failed attempts
        try {
            // mkdir returns false when the folder already exists or its parent is missing, and
            // either case becomes an IOException.
            boolean isCreated = newDirectory.mkdir();
            if (!isCreated) {
                throw new IOException("Failed to create a directory. mkdir returned false. absoluteDirectoryPath=" + absoluteDirectoryPath);
            }
            isCreated = newFile.createNewFile();
            if (!isCreated) {
                throw new IOException("Failed to touch a new file. createNewFile returned false. absoluteFilePath=" + absoluteFilePath);
            }
            try (FileOutputStream fos = fileUtilityService.newFileOutputStream(newFile)) {
                fos.write(FILE_CONTENTS);
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            cleanup(newDirectory, newFile);
        }
    }

    private void cleanup(File parentDirectory, File file) {
        try {
            // The file is deleted before its folder because File.delete refuses a non-empty
            // directory. Failures are swallowed, so cleanup never replaces the exception from the
            // test itself.
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable t) {
            // ignore
        }
        try {
            if (parentDirectory.exists()) {
                parentDirectory.delete();
            }
        } catch (Throwable t) {
            // ignore
        }
    }
}
