/*
 * Gives callers one object through which file operations run. Most methods forward to the static
 * FileUtility helpers or to ImpersonationAwareFiles and ImpersonationAwareFileFactory, which wrap
 * the java.io and java.nio calls. The rest add logic of their own: SHA-256, SHA-1 and MD5
 * checksums, POSIX mode decoding, native lstat, chown, chmod and link calls through the platform
 * from PlatformFactory, finding the letter case a path has on disk, URL probing and download, and
 * Java serialization of lists. Case lookup runs from getPathOnDisk through
 * isAnyComponentCaseInsensitive, which asks the injected IFileSystemData, and then to a Windows
 * branch, a Mac branch or a branch that returns the path unchanged. The only instance state is
 * that IFileSystemData, fixed at construction.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.crypto.jce.Code42JceException;
import com.renrilin.io.mac.MacFileUtility;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.win32.ReparsePointType;
import com.renrilin.jna.win32.ReparsePointUtility;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.file.ImpersonationAwareFileFactory;
import com.renrilin.os.file.ImpersonationAwareFiles;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShlObj;

import jakarta.ws.rs.NotFoundException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitor;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper around the static calls of FileUtility
 */
public class FileUtilityService {
    /**
     * Class-wide logger. The native wrappers log routine failures at trace, so a failed lstat or
     * chown is silent at normal log levels.
     */
    private static final Logger log = LoggerFactory.getLogger(FileUtilityService.class);
    /**
     * Separators here are always forward slashes, whatever the OS; SEP and DOT are the
     * one-character String forms of the chars beside them.
     */
    public static final char SEP_CHAR = '/';
    public static final String SEP = "" + SEP_CHAR;
    public static final char DOT_CHAR = '.';
    public static final String DOT = "" + DOT_CHAR;
    public static final String COLON = ":";
    /**
     * Derived from COLON so the char and String forms always agree; getForkCaseOnDisk counts on
     * COLON and splits on COLON_CHAR, and isAlternateDataStream counts on COLON.
     */
    public static final char COLON_CHAR = COLON.charAt(0);

    public static final char LOWER_A_CHAR = 'a';
    public static final String EMPTY = "";
    /**
     * Two separators, that is "//".
     */
    public static final String DRIVE = SEP + SEP;
    public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";
    /**
     * Each entry starts with its leading dot and is written in lower case.
     */
    public static final String[] MAC_BUNDLE_EXTENSIONS = {".oo3", ".rtfd", ".app", ".pages", ".service", ".pkg",
                                                          ".mpkg", ".bundle", ".component", ".kext", ".clr",
                                                          ".slidesaver", ".key", ".graffle", ".bnz", ".svxsite"};
    /**
     * Includes the leading dot, so it can be compared directly against the end of a name.
     */
    public static final String WINDOWS_SHORTCUT_EXT = ".lnk";
    /**
     * Starts and ends with a separator.
     */
    public static final String VOLUMES = "/Volumes/";
    /**
     * Both this constant and POSIX_ROOT are a single "/", but each has its own meaning and name.
     */
    public static final String ZIP_DIR_TERMINATOR = "/";
    public static final String POSIX_ROOT = "/";

    /**
     * Answers every case-sensitivity question in this class (isCaseSensitive, and through it
     * isAnyComponentCaseInsensitive and getPathOnDisk). It is set once in a constructor and never
     * reassigned.
     */
    private final IFileSystemData fileSystemData;

    public FileUtilityService() {
        // The no-argument constructor builds its own FileSystemData, so callers that don't care
        // about case lookup need not supply one.
        fileSystemData = new FileSystemData();
    }

    /**
     * @param fileSystemData Wrapped service for retrieving data not in @java.nio.file.attribute.FileAttribute.
     */
    public FileUtilityService(IFileSystemData fileSystemData) {
        // Not null-checked; a null here only fails later, with a NullPointerException on the first
        // isCaseSensitive call.
        this.fileSystemData = fileSystemData;
    }

    public boolean ensurePath(String path) {
        // Forwards to FileUtility with no added checks; the return value and any exception are
        // FileUtility's own.
        return FileUtility.ensurePath(path);
    }

    public boolean ensureDir(String path) {
        return FileUtility.ensureDir(path);
    }

    public boolean ensurePath(File file) {
        return FileUtility.ensurePath(file);
    }

    public boolean ensurePath(File file, boolean useParentPermissions) {
        return FileUtility.ensurePath(file, useParentPermissions);
    }

    public boolean ensureDir(File dir) {
        return FileUtility.ensureDir(dir);
    }

    public boolean ensureDir(File dir, boolean useParentPermissions) {
        return FileUtility.ensureDir(dir, useParentPermissions);
    }

    public void ensureExists(File file, boolean dir) throws IOException {
        FileUtility.ensureExists(file, dir);
    }

    public boolean mkdirs(File file) {
        return FileUtility.mkdirs(file);
    }

    public boolean mkdirs(File file, boolean useParentPermissions) {
        return FileUtility.mkdirs(file, useParentPermissions);
    }

    public boolean mkdir(File file) {
        return FileUtility.mkdir(file);
    }

    public boolean move(File source, File target) {
        return FileUtility.move(source, target);
    }

    public Path move(Path source, Path target, CopyOption... options) throws IOException {
        // Unlike move(File, File), this overload goes through ImpersonationAwareFiles and reports
        // failure by throwing IOException rather than by returning false.
        return ImpersonationAwareFiles.move(source, target, options);
    }

    public boolean isDirectory(File file) {
        return FileUtility.isDirectory(file);
    }

    public boolean isDirectoryEmpty(File file) {
        return FileUtility.isDirectoryEmpty(file);
    }

    public String getDirectoryName(String path) {
        return FileUtility.getDirectoryName(path);
    }

    public boolean exists(Path path, LinkOption... linkOptions) {
        return ImpersonationAwareFiles.exists(path, linkOptions);
    }

    public FileStat getFileStat(File file) {
        // The FileStat comes from FileStat.getFileStat, not from the native lstat further down, so
        // the two can be used independently.
        return FileStat.getFileStat(file);
    }

    public boolean fileExists(File file) {
        // Same test as exists(File) below. File.exists follows symlinks, so a link whose target is
        // gone reports false here.
        return ImpersonationAwareFileFactory.ensureFileObject(file).exists();
    }

    public boolean fileMkdirs(File file) {
        // Fails fast with a NullPointerException on null, before the file reaches the factory.
        Objects.requireNonNull(file);
        return ImpersonationAwareFileFactory.ensureFileObject(file).mkdirs();
    }

    public boolean fileActuallyExists(File file) {
        // File.exists follows links, so it reports false for a dangling symlink; the isSymlink
        // test then counts such a link as present. Because of the ||, isSymlink runs only when
        // exists() is false.
        return ImpersonationAwareFileFactory.ensureFileObject(file).exists() || isSymlink(file);
    }

    public boolean isLocked(File file) {
        return FileUtility.isLocked(file);
    }

    public boolean isLockedException(File file, Throwable e) {
        return FileUtility.isLockedException(file, e);
    }

    public String getSafePath(File file, Os os) {
        return FileUtility.getSafePath(file, os);
    }

    public String getSafePath(File file) {
        return FileUtility.getSafePath(file);
    }

    public String fixSeparators(String path) {
        return FileUtility.fixSeparators(path);
    }

    public int compareSafePaths(String p1, String p2) {
        return FileUtility.compareSafePaths(p1, p2);
    }

    public String replaceBackSlashes(String path) {
        return FileUtility.replaceBackSlashes(path);
    }

    public String fixSeparatorsToOs(String path, Os os) {
        return FileUtility.fixSeparatorsToOs(path, os);
    }

    public String replaceInvalidWindowsCharacters(String path) {
        return FileUtility.replaceInvalidWindowsCharacters(path);
    }

    public String nonAbsolute(String path) {
        return FileUtility.nonAbsolute(path);
    }

    public boolean isParent(File parentPath, File childPath) {
        return FileUtility.isParent(parentPath, childPath);
    }

    public boolean isParent(String parentPath, String childPath) {
        return FileUtility.isParent(parentPath, childPath);
    }

    public void copyFiles(File toDir, File... files) throws IOException {
        FileUtility.copyFiles(toDir, files);
    }

    public File copyFile(File orig, File copy) throws IOException {
        return FileUtility.copyFile(orig, copy);
    }

    public boolean isEmptyDirectory(File file) {
        return FileUtility.isEmptyDirectory(file);
    }

    public boolean deleteAll(String filename) {
        return FileUtility.deleteAll(filename);
    }

    public boolean deleteAll(Path filepath) {
        return FileUtility.deleteAll(filepath);
    }

    public boolean deleteAll(File file) {
        return FileUtility.deleteAll(file);
    }

    public boolean deleteAll(File file, boolean removeDir) {
        return FileUtility.deleteAll(file, removeDir);
    }

    public boolean deleteAll(File file, boolean removeDirs, boolean removeTop) {
        return FileUtility.deleteAll(file, removeDirs, removeTop);
    }

    public int deleteFiles(String directoryName, String patternRegex) {
        return FileUtility.deleteFiles(directoryName, patternRegex);
    }

    public int deleteFiles(Path directoryPath, String patternRegex) {
        return FileUtility.deleteFiles(directoryPath, patternRegex);
    }

    public int deleteFiles(File directory, String patternRegex) {
        return FileUtility.deleteFiles(directory, patternRegex);
    }

    /**
     * Hashes file contents with SHA-256. For a directory it hashes the bytes of file.getPath() in
     * the platform default charset instead of any contents, so the result depends only on the path
     * string.
     */
    public SHA256Value generateSha256Checksum(File file) throws IOException {
        try {
            if (isDirectory(file)) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(file.getPath().getBytes());
                return new SHA256Value(sha.digest());
            } else if (!file.exists()) {
                // Runs only after the directory test, so a missing path fails here with the path
                // as the message instead of being hashed.
                throw new FileNotFoundException(file.toString());
            } else {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");

                try (FileInputStream in = ImpersonationAwareFileFactory.createFileInputStream(file)) {
                    // Determine how large to make the read buffer
                    long buf_size = file.length();
                    if (buf_size < 512L) {
                        buf_size = 512L;
                    } else if (buf_size > 65536L) {
                        buf_size = 65536L;
                    }
                    // The cast to int cannot overflow, because buf_size has been capped at 65536.
                    byte[] buf = new byte[(int) buf_size];
                    int size;

                    // read returns -1 at end of stream. Only the first size bytes are fed to the
                    // digest, because the last read can be shorter than the buffer.
                    while ((size = in.read(buf)) != -1) {
                        sha.update(buf, 0, size);
                    }
                }

                return new SHA256Value(sha.digest());
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is normally always present, so a missing algorithm is rethrown wrapped in
            // the crypto package's JCE exception type instead of being added to the signature.
            throw new Code42JceException(e);
        }
    }

    public MD5Value generateFileChecksum(File file) throws IOException {
        // Returns FileUtility's MD5Value. generateMD5Checksum below computes the same algorithm
        // but returns a hex string.
        return FileUtility.generateFileChecksum(file);
    }

    public String generateSHA1Checksum(File file) throws IOException, NoSuchAlgorithmException {
        // Asks for a new MessageDigest on each call, so no digest state is shared between calls.
        // Unlike generateSha256Checksum, NoSuchAlgorithmException reaches the caller unchanged.
        return computeChecksum(file, MessageDigest.getInstance("SHA-1"));
    }

    public String generateMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        return computeChecksum(file, MessageDigest.getInstance("MD5"));
    }

    /**
     * Streams the file through the digest 1 KB at a time until read returns a negative count. An
     * empty file gives the digest of zero bytes. The stream is opened through newFileInputStream,
     * so it goes through the impersonation-aware factory.
     */
    private String computeChecksum(File file, MessageDigest digest) throws IOException {
        try (FileInputStream fileInputStream = newFileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fileInputStream.read(buffer)) >= 0) {
                digest.update(buffer, 0, len);
            }
            // digest() also resets the MessageDigest. Hex.encodeHexString gives two lowercase hex
            // characters per byte, for example 40 characters for SHA-1 and 32 for MD5.
            return Hex.encodeHexString(digest.digest());
        }
    }

    public boolean verifyFileChecksum(File fileOne, File fileTwo) throws IOException {
        return FileUtility.verifyFileChecksum(fileOne, fileTwo);
    }

    public boolean verifyFileChecksum(MD5Value checksum, File file) throws IOException {
        return FileUtility.verifyFileChecksum(checksum, file);
    }

    public boolean verifyFileChecksum(MD5Value checksumOne, MD5Value checksumTwo) {
        return FileUtility.verifyFileChecksum(checksumOne, checksumTwo);
    }

    public File zip(File sFile) throws IOException {
        return FileUtility.zip(sFile);

    }

    public File zip(File sFile, IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFile, callback);
    }

    public File zip(File sFile, File archiveName, IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFile, archiveName, callback);
    }

    public File zip(File sFile, File archiveName) throws IOException {
        return FileUtility.zip(sFile, archiveName);
    }

    public File zip(File[] sFiles, File archiveName) throws IOException {
        return FileUtility.zip(sFiles, archiveName);
    }

    public File zip(File[] sFiles, File archiveName, FileFilter filter, IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFiles, archiveName, filter, callback);
    }

    public void unzip(File inputFile, File outputDir) throws IOException {
        FileUtility.unzip(inputFile, outputDir);
    }

    public File getDescendentPath(File directory, String relativePath) throws FileUtility.PathTraversalException {
        return FileUtility.getDescendentPath(directory, relativePath);
    }

    public void gzip(File inputFile, File outputFile) throws CompressionIOException {
        FileUtility.gzip(inputFile, outputFile);
    }

    public void gzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
        FileUtility.gzip(inputFile, outputFile, control);
    }

    public void gunzip(File inputFile, File outputFile) throws CompressionIOException {
        FileUtility.gunzip(inputFile, outputFile);
    }

    public void gunzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
        FileUtility.gunzip(inputFile, outputFile, control);
    }

    public String inject(String path, String str) {
        return FileUtility.inject(path, str);
    }

    public String prepend(File path, String str) {
        return FileUtility.prepend(path, str);
    }

    public void writeBytesParanoid(String path, byte[] bytesToWrite) throws IOException {
        FileUtility.writeBytesParanoid(path, bytesToWrite);
    }

    public int writeBytes(String path, byte[] bytesToWrite) throws IOException {
        return FileUtility.writeBytes(path, bytesToWrite);
    }

    public int writeBytes(String path, ByteBuffer bytesToWrite) throws IOException {
        return FileUtility.writeBytes(path, bytesToWrite);
    }

    public int writeBytesDurable(String path, byte[] bytesToWrite) throws IOException {
        return FileUtility.writeBytesDurable(path, bytesToWrite);
    }

    public int writeBytesDurable(String path, ByteBuffer bytesToWrite) throws IOException {
        return FileUtility.writeBytesDurable(path, bytesToWrite);
    }

    public <T> void writeLines(File file, Collection<T> lines)
        throws IOException
    {
        // Opening with append set to false truncates any existing file, so the file holds only
        // these lines afterward. An empty collection leaves an empty file.
        try (OutputStream output = new BufferedOutputStream(ImpersonationAwareFileFactory.createFileOutputStream(file, false))) {
            for (Object line : lines) {
                // Each element is written as its toString() in UTF-8. A null element throws a
                // NullPointerException partway through, after the earlier lines have been written.
                output.write(line.toString().getBytes(StandardCharsets.UTF_8));
                // Uses the platform line separator, "\r\n" on Windows and "\n" elsewhere,
                // including after the last line.
                output.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
            }
        }
    }


    public byte[] readBytes(String path) throws IOException {
        return FileUtility.readBytes(path);
    }

    public String readTextFile(String path) throws IOException {
        return FileUtility.readTextFile(path);
    }

    public String getFileContentsAsString(File fileToRead) throws IOException {
        try (FileInputStream inputStream = ImpersonationAwareFileFactory.createFileInputStream(fileToRead)) {
            // Reads the whole file into memory before decoding it. Byte sequences that are not
            // valid UTF-8 become the replacement character rather than raising an error.
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public boolean isValidFilenameCharacter(char c, Os os) {
        return FileUtility.isValidFilenameCharacter(c, os);
    }

    public void log(File file) {
        FileUtility.log(file);
    }

    public String getVolumeName(String name) {
        return FileUtility.getVolumeName(name);
    }

    public String getMacVolumeName(String name) {
        return FileUtility.getMacVolumeName(name);
    }

    public String getMacRootVolumeName() {
        return FileUtility.getMacRootVolumeName();
    }

    public boolean isSafePathAVolume(String safePath) {
        return FileUtility.isSafePathAVolume(safePath);
    }

    public boolean isBundle(String path) {
        return FileUtility.isBundle(path);
    }

    public boolean isWindowsAbsolutePath(String path) {
        return FileUtility.isWindowsAbsolutePath(path);
    }

    public boolean isWindowsRoot(String safePath) {
        return FileUtility.isWindowsRoot(safePath);
    }

    public long calcDiskUsage(File file) {
        return FileUtility.calcDiskUsage(file);
    }

    public void logFiles(File file) {
        FileUtility.logFiles(file);
    }

    public File getNextFile(File file) {
        return FileUtility.getNextFile(file);
    }

    public Integer getNextSequence(File file) {
        return FileUtility.getNextSequence(file);
    }

    public boolean equals(String pathA, String pathB) {
        return FileUtility.equals(pathA, pathB);
    }

    public int compareTo(String pathA, String pathB) {
        return FileUtility.compareTo(pathA, pathB);
    }

    public boolean isSameVolume(File file1, File file2) throws IOException {
        return FileUtility.isSameVolume(file1, file2);
    }

    public boolean tagFolder(File folder, long id) throws IOException {
        return FileUtility.tagFolder(folder, id);
    }

    /**
     * Gets the last modified time without the possibility of getting a negative value; a negative value is replaced
     * by the current time.
     */
    public long getScrubbedLastModified(File file) {
        // The wrapped file object is reused below, so isDirectory and getParent go through the
        // same factory object as lastModified.
        file = ImpersonationAwareFileFactory.ensureFileObject(file);
        long lastModified = file.lastModified();

        // Only strictly negative values are replaced. A 0 is returned as it is, and
        // File.lastModified gives 0 for a missing file or an I/O error.
        if (lastModified < 0L) {
            final boolean isWindows = SystemProperties.isOs(Os.Windows);
            final boolean isDirectory = file.isDirectory();
            // getParent() is null only for a root such as a drive; that Windows drive case is
            // expected and logged at debug, and any other case at info.
            final boolean isFilesystemRoot = file.getParent() == null;
            if (isWindows && isDirectory && isFilesystemRoot) {
                log.debug("Windows drive mount with negative timestamp detected, using current time for lastModified.");
            } else {
                log.info("Unexpected negative timestamp detected.  Using current time for lastModified. file={}", file);
            }
            // For example, a reading of -1 becomes the current time in milliseconds, so callers
            // never see a time before the epoch.
            lastModified = Time.getNowInMillis();
        }
        return lastModified;
    }

    public long lastModified(File file) {
        // Unlike getScrubbedLastModified, this returns the raw value, negative results included.
        return ImpersonationAwareFileFactory.ensureFileObject(file).lastModified();
    }

    public long length(File file) {
        // File.length returns 0 for a missing file, the same as for an empty one.
        return ImpersonationAwareFileFactory.ensureFileObject(file).length();
    }


    /**
     * Try to set the given owner permissions on this path.
     *
     * @param simpleFilePermissions the permissions to set on this path.
     * @param failIfUnable          indicates if failing to set all permissions should result in a failure
     */
    public void setFileOwnerPermissions(Path path, FileUtility.SimpleFilePermissions simpleFilePermissions, boolean failIfUnable) {
        FileUtility.setFileOwnerPermissions(path, simpleFilePermissions, failIfUnable);
    }

    /**
     * Get the owner of this path, if available.
     *
     * @param path whose owner is needed
     * @return owner of the file
     */
    @Deprecated
    public Optional<String> getOwner(Path path) {
        // The owner view comes from ImpersonationAwareFiles. Read failures, IOException or
        // SecurityException, are logged at debug and turned into an empty Optional rather than
        // thrown.
        FileOwnerAttributeView ownerAttributeView = ImpersonationAwareFiles.getFileAttributeView(path, FileOwnerAttributeView.class);

        UserPrincipal userPrincipal;
        try {
            userPrincipal = ownerAttributeView.getOwner();
        } catch (IOException | SecurityException e) {
            log.debugWithTraceStack("Could not get owner for path {}. Message {}", e, path, e.toString());
            return Optional.empty();
        }

        // ofNullable turns a principal with a null name into an empty Optional as well.
        return Optional.ofNullable(userPrincipal.getName());
    }

    @Deprecated
    public boolean setOwner(Path path, String userName) {
        try {
            // Looks the user up through the default file system's lookup service. An unknown name
            // raises UserPrincipalNotFoundException, which is an IOException, so it ends in the
            // catch below and returns false.
            FileOwnerAttributeView attributeView = ImpersonationAwareFiles.getFileAttributeView(path, FileOwnerAttributeView.class);
            FileSystem fs = FileSystems.getDefault();
            UserPrincipalLookupService upls = fs.getUserPrincipalLookupService();
            UserPrincipal newOwner = upls.lookupPrincipalByName(userName);
            attributeView.setOwner(newOwner);
            return true;
        } catch (IOException e) {
            log.debugWithTraceStack("Failed to set owner on path={} to user={}: ", e, path, userName);
        }
        return false;
    }

    /**
     * @return Whether the path is case-sensitive.
     */
    public boolean isCaseSensitive(com.renrilin.io.path.Path path) {
        // Delegates entirely to the injected IFileSystemData, so swapping that object changes
        // every case-sensitivity decision in this class.
        return fileSystemData.isCaseSensitive(path);
    }

    /**
     * @param path to test
     *
     * @return whether any part of the provided path (including itself and any parent) is case-insensitive.
     */
    public boolean isAnyComponentCaseInsensitive(com.renrilin.io.path.Path path) {
        // Walks from the path toward the root, one getSafeParentPath step at a time. For a path
        // /a/b/c it checks /a/b/c, then each parent, until one is case-insensitive or
        // getSafeParentPath returns null.
        boolean isCaseSensitive = isCaseSensitive(path); // check the current path

        // then walk up until we hit the top or find a case-insensitive section
        String pathStr = com.renrilin.io.path.Path.getSafeParentPath(path.getSafePath());
        // The loop stops at the first case-insensitive component. The negated flag is then true
        // exactly when some component is case-insensitive.
        while ((pathStr != null) && isCaseSensitive) {
            // Each parent is built with the directory flag set, since every ancestor of a path is
            // a directory.
            isCaseSensitive = isCaseSensitive(new com.renrilin.io.path.Path(pathStr, true));
            pathStr = com.renrilin.io.path.Path.getSafeParentPath(pathStr);
        }

        return !isCaseSensitive;
    }

    /*
     * Code for posix functions.
     */
    public int getPermissions(int mode) {
        // Keeps the low twelve mode bits: setuid, setgid and sticky, plus read, write and execute
        // for owner, group and others. A mode of 0100644 gives 0644.
        return mode & 07777;
    }

    private int getType(int mode) {
        // Keeps only the file-type bits of st_mode. A mode of 0100644 gives 0100000, which
        // isRegularFile matches.
        return mode & 0170000;
    }

    public boolean isUserWritable(int mode) {
        // 00200 is the owner-write bit. 0644 has it, so the result is true; 0444 lacks it, so the
        // result is false.
        return (getPermissions(mode) & 00200) != 0;
    }
    
    public boolean isSpecialFile(File file) {
        // A failed lstat (null) is reported as false, as in isSymlink.
        final Stat stat = lstat(file);
        return stat != null && isSpecialFile(stat.getMode());
    }
    
    public boolean isSpecialFile(int mode) {
        // Only sockets, block devices, character devices and FIFOs count; regular files,
        // directories and symlinks are not special.
        int type = getType(mode);
        return type == 0140000 // file is a socket
            || type == 0060000 // file is a block device
            || type == 0020000 // file is a character device
            || type == 0010000; // file is a fifo
    }

    public boolean isSymlink(File file) {
        // On Windows, link status comes from the reparse point type, and both symlinks and mount
        // points count as links.
        if (SystemProperties.isOs(Os.Windows)) {
            final ReparsePointUtility reparsePointUtility = new ReparsePointUtility(new Win32JnaUtility());
            final ReparsePointType reparsePointType = reparsePointUtility.getReparsePointType(file);
            return reparsePointType == ReparsePointType.SYMLINK || reparsePointType == ReparsePointType.MOUNT_POINT;
        } else {
            // lstat examines the link itself rather than its target. A failed lstat gives null,
            // which is reported as not a symlink.
            final Stat stat = lstat(file);
            if (stat != null) {
                return stat.isSymlink();
            }
            return false;
        }
    }

    public boolean isRegularFile(int mode) {
        // Together with isDirectory(int) and isSymlink(int), these compare the type bits from
        // getType against the POSIX file-type values named in each comment.
        return getType(mode) == 0100000; // file is a regular file
    }

    public boolean isDirectory(int mode) {
        return getType(mode) == 0040000; // file is a directory
    }

    public boolean isSymlink(int mode) {
        return getType(mode) == 0120000; // file is a symlink
    }

    public Stat lstat(File file) {
        try {
            // The native call is given the absolute path, so a relative File is resolved against
            // the working directory first.
            final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();

            // requireNonNull turns a missing platform into a NullPointerException, which the catch
            // below handles the same way as a native failure, by returning null.
            return Objects.requireNonNull(PlatformFactory.getPlatform()).lstat(absolutePath);
        } catch (PlatformException | NullPointerException e) {
            log.trace("Failed to lstat file={}", file);
        }
        return null;
    }

    /**
     * Follows the same pattern as lstat: file system statistics for the absolute path, or null on
     * any caught failure.
     */
    public Statvfs statvfs(File file) {
        try {
            final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();
            return Objects.requireNonNull(PlatformFactory.getPlatform()).statvfs(absolutePath);
        } catch (PlatformException | NullPointerException e) {
            log.trace("Failed to statvfs file={}", file);
        }
        return null;
    }

    public boolean chown(File file, long uid, long gid) {
        try {
            final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();
            // The native call returns 0 on success. The uid and gid are narrowed from long to int
            // before the call.
            final int result = Objects.requireNonNull(PlatformFactory.getPlatform()).chown(absolutePath, (int) uid, (int) gid);
            if (result == 0) {
                return true;
            }
            else {
                // Warns only when the file exists, so a failed call on a missing path does not log
                // a warning. Native.getLastError gives the error code JNA recorded for this thread
                // after the native call.
                if (file.exists()) {
                    log.warn("Failed to chown file={} error={}", file, Native.getLastError());
                }
                return false;
            }
        } catch (PlatformException | NullPointerException e) {
            log.trace("Failed to chown file={}", file);
        }
        return false;
    }

    public boolean lchown(File file, long uid, long gid) {
        try {
            final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();
            // lchown changes the ownership of the link itself rather than its target, which is
            // what lets symlinks be re-owned without touching what they point to.
            final int result = Objects.requireNonNull(PlatformFactory.getPlatform()).lchown(absolutePath, (int) uid, (int) gid);
            if (result == 0) {
                return true;
            }
            else {
                if (file.exists()) {
                    log.warn("Failed to lchown file={} error={}", file, Native.getLastError());
                }
                return false;
            }
        } catch (PlatformException | NullPointerException e) {
            log.trace("Failed to lchown file={}", file);
        }
        return false;
    }

    public boolean chmod(File file, int mode) {
        try {
            final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();
            // The mode is passed through as given, for example 0644; it is not masked with
            // getPermissions first.
            final int result = Objects.requireNonNull(PlatformFactory.getPlatform()).chmod(absolutePath, mode);
            if (result == 0) {
                return true;
            }
            else {
                if (file.exists()) {
                    log.warn("Failed to chmod file={} error={}", file, Native.getLastError());
                }
                return false;
            }
        } catch (PlatformException | NullPointerException e) {
            log.trace("Failed to chmod file={}", file);
        }
        return false;
    }

    public String readlink(File file) {
        try {
            final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();
            // The result is the link's target text. It is null when the call fails, for example on
            // a path that is not a link, and a warning is logged only if the file exists.
            final String result = Objects.requireNonNull(PlatformFactory.getPlatform()).readlink(absolutePath);
            if (result == null) {
                if (file.exists()) {
                    log.warn("Failed to call readlink() for file={} error={}", file, Native.getLastError());
                }
            }
            return result;
        } catch (PlatformException | NullPointerException e) {
            log.trace("Failed to readlink file={}", file);
        }
        return null;
    }

    public boolean symlink(String actualFilePath, String softLinkPath) {
        try {
            // Creates softLinkPath pointing at actualFilePath. Unlike the File-based calls above,
            // both strings are passed as given and are not made absolute.
            final int result = Objects.requireNonNull(PlatformFactory.getPlatform())
                    .symlink(actualFilePath, softLinkPath);
            return result == 0;
        } catch (PlatformException | NullPointerException ex)  {
            log.trace("Failed to create symlink. source={}, target={}", actualFilePath, softLinkPath);
        }
        return false;
    }

    public boolean symlinkExists(File linkFile) {
        // True whenever lstat succeeds on the path. That includes regular files and directories,
        // and also a link whose target is missing, since lstat does not follow the link.
        return lstat(linkFile) != null;
    }

    public boolean unlink(String softLinkPath) {
        try {
            // The path is passed as given, and only a return value of 0 counts as success.
            final int result = Objects.requireNonNull(PlatformFactory.getPlatform()).unlink(softLinkPath);
            return result == 0;
        } catch (PlatformException | NullPointerException e)  {
            log.trace("Failed to remove symlink. path={}", softLinkPath);
        }
        return false;
    }

    @Deprecated
    public String getNormalizedPath(File file) {
        // Deprecated because it probes isDirectory itself. NFC composes characters: an "e"
        // followed by a combining acute accent becomes the single character U+00E9.
        return Normalizer.normalize(getPathOnDisk(file), Normalizer.Form.NFC);
    }

    public String getNormalizedPath(File file, boolean isDirectory) {
        // Passes false for matchCanonicalComposition, because the result is normalized to NFC
        // afterward anyway, so the OS may return whichever form is quicker.
        return Normalizer.normalize(getPathOnDisk(file, isDirectory, false), Normalizer.Form.NFC);
    }

    /**
     * @deprecated Use another variant that explicitly specifies if the {@code File} is to be treated as a Directory.
     */
    @Deprecated
    public String getPathOnDisk(File file) {
        Objects.requireNonNull(file);

        // Decides the directory flag by probing the file system. The non-deprecated overloads take
        // it from the caller instead.
        final boolean isDirectory = isDirectory(file);
        return getPathOnDisk(file, isDirectory);
    }

    /**
     * @param file to get the case-preserved path on disk for.
     * @param isDirectory indicates whether the provided {@link File} is to be treated as a Directory.
     *                    Some OSes distinguish between files and directories while others do not. If treated incorrectly,
     *                    the OS will return the path alone as does nothing else.
     * @return The case-preserved path on disk for the provided file
     */
    public String getPathOnDisk(File file, boolean isDirectory) {
        return getPathOnDisk(file, isDirectory, true);
    }

    /**
     * @param file to get the case-preserved path on disk for.
     * @param isDirectory indicates whether the provided {@link File} is to be treated as a Directory.
     *                    Some OSes distinguish between files and directories while others do not. If treated incorrectly,
     *                    the OS will return the path alone as does nothing else
     * @param matchCanonicalComposition indicates whether to match the exact canonical composition of the provided path;
     *                                  if NFD or NFC don't matter then it's faster to let OS decide which to return
     * @return The case-preserved path on disk for the provided file
     */
    public String getPathOnDisk(File file, boolean isDirectory, boolean matchCanonicalComposition) {
        Objects.requireNonNull(file);

        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        // only need to calculate if the file exists and any component of it is case-insensitive
        if (!file.exists() || !isAnyComponentCaseInsensitive(new com.renrilin.io.path.Path(file.getPath(), isDirectory))) {
            return file.getAbsolutePath();
        }

        // Linux and Other return the absolute path unchanged. Any Os value not listed here raises
        // UnsupportedOperationException.
        switch (SystemProperties.getOs()) {
            case Linux:
            case Other:
                return file.getAbsolutePath();
            case Windows:
                return getPathOnDiskForWindows(file);
            case Macintosh:
                return getPathOnDiskForMac(file, matchCanonicalComposition);
            default:
                throw new UnsupportedOperationException("Unhandled operating system=" + SystemProperties.getOsName());
        }
    }

    private String getPathOnDiskForMac(File file, boolean matchCanonicalComposition) {
        final String absolutePath = ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath();

        String correctedPath;
        // The native call returns a pointer to a C string that this code must release, or null if
        // the lookup fails.
        Pointer pathPointer = MacFileUtility.INSTANCE.c42_case_stored_on_disk_for_path_and_composition(absolutePath,
                                                                                                       matchCanonicalComposition);
        if (pathPointer == null) {
            log.debug("Failed to get path on disk for {}", absolutePath);
            correctedPath = absolutePath;
        } else {
            try {
                // The string is copied into Java at offset 0 before the memory is released. The
                // finally block frees the pointer even if getString throws.
                correctedPath = pathPointer.getString(0L);
            } finally {
                MacFileUtility.INSTANCE.free(pathPointer);
            }
        }

        return correctedPath;
    }

    private String getPathOnDiskForWindows(File file) {
        String path = null;

        file = ImpersonationAwareFileFactory.ensureFileObject(file);
        Objects.requireNonNull(file);

        // A call off Windows is logged and answered with the absolute path, so this method never
        // returns null.
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            log.warn("getPathOnDiskForWindows called when not on Windows");
            path = file.getAbsolutePath();

        } else if (file.exists()) {
            try {
                // With NOFOLLOW_LINKS, toRealPath returns the path spelled with the case stored on
                // disk, without resolving links in it. An IOException is logged and leaves path
                // null.
                final Path realPath = file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = realPath.toString();
            } catch(IOException e) {
                log.debug("Unable to fetch case on disk for file: {}", e, file);
            } catch(InvalidPathException e) {
                // Windows rejects the colon of an alternate data stream in a path, so that case
                // goes to getForkCaseOnDisk.
                path = getForkCaseOnDisk(file);
            }
        }

        // Every failed branch ends here, so callers always get at least the absolute path.
        if (path == null) {
            path = file.getAbsolutePath();
        }

        return path;
    }

    private String getForkCaseOnDisk(File file) {
        return getForkCaseOnDisk(file, SystemProperties.getOs());
    }

    private String getForkCaseOnDisk(File file, Os os) {
        String path = null;

        file = ImpersonationAwareFileFactory.ensureFileObject(file);
        Objects.requireNonNull(file);

        // Off Windows the path is returned unchanged; this method does not read its os parameter.
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            path = file.getAbsolutePath();
        } else {
            try {
                String forkPath = file.toString();
                // Requires exactly two colons, the drive colon and the stream colon.
                // "C:\dir\File.txt:notes" splits at the last colon into "C:\dir\File.txt" and
                // ":notes". Any other count leaves path null, so the caller falls back to the
                // absolute path.
                if (StringUtils.countMatches(forkPath, FileUtilityService.COLON) == 2) {
                    int forkStartIndex = forkPath.lastIndexOf(FileUtilityService.COLON_CHAR);
                    String regularFilePath = forkPath.substring(0, forkStartIndex);
                    String forkPathComponent = forkPath.substring(forkStartIndex);

                    log.debug(
                            "Attempting to determine path for alternate data stream for file={}  Derived regular file path={}, forkPathComponent={}",
                            file, regularFilePath, forkPathComponent);

                    // Only the regular-file part is resolved, because the part with the stream
                    // name would again be rejected as an invalid path.
                    final Path realPathForFile = Paths.get(regularFilePath).toRealPath(LinkOption.NOFOLLOW_LINKS);
                    // on windows if the regular file exists and the regular file path actually contains a target that
                    // contains a replaced case insensitive component, likely the case the filesystem itself uses to
                    // represent the file is also different, so we substitute this properly cased regular file path into
                    // our fork path.
                    path = realPathForFile.toString().concat(forkPathComponent);
                    log.debug("Properly cased recontructed path={}", path);
                }
            } catch (IOException | InvalidPathException exception) {
                // A failure is logged and leaves path null, and getPathOnDiskForWindows then falls
                // back to the absolute path.
                log.warn("Failed to determine case on disk for possible alternate data stream={}", exception, file);
            }
        }

        return path;
    }


    public boolean isAlternateDataStream(File file) {
        if(!SystemProperties.getOs().equals(Os.Windows)) {
            return false;
        }
        // getName() holds only the last component, so the drive colon is never counted.
        // "file.txt:notes" has one colon and is a stream; "file.txt" and "a:b:c" are not.
        return StringUtils.countMatches(ImpersonationAwareFileFactory.ensureFileObject(file).getName(), FileUtilityService.COLON)
                == 1;
    }

    // Convenience methods for automatically impersonating various file operations on Windows
    public Properties loadProperties(Path path) throws IOException {
        // Properties.load(InputStream) reads the stream as ISO-8859-1. The stream is closed once
        // loading finishes or fails.
        try (InputStream stream = ImpersonationAwareFiles.newInputStream(path)) {
            final Properties props = new Properties();
            props.load(stream);
            return props;
        }
    }

    public Path walkFileTree(Path start, final FileVisitor<? super Path> visitor) throws IOException {
        return ImpersonationAwareFiles.walkFileTree(start, visitor);
    }

    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption ... options)
        throws IOException
    {
        return ImpersonationAwareFiles.readAttributes(path, type, options);
    }

    public Stream<String> lines(Path path) throws IOException {
        return ImpersonationAwareFiles.lines(path);
    }

    public boolean exists(Path path) {
        return ImpersonationAwareFiles.exists(path);
    }

    /**
     * Checks whether a file exists
     *
     * @param file File
     * @return true if file exists
     */
    public boolean exists(File file) {
        return ImpersonationAwareFileFactory.ensureFileObject(file).exists();
    }

    public boolean isReadable(Path path) {
        return ImpersonationAwareFiles.isReadable(path);
    }

    public File newFile(String pathname) {
        // The newFile overloads build File objects through the factory, so later calls on them go
        // through it too.
        return ImpersonationAwareFileFactory.createFileObject(pathname);
    }

    public File newFile(String parent, String child) {
        return ImpersonationAwareFileFactory.createFileObject(parent, child);
    }

    public File newFile(File parent, String child) {
        return ImpersonationAwareFileFactory.createFileObject(parent, child);
    }

    public RandomAccessFile newRandomAccessFile(File file, String mode) throws FileNotFoundException {
        return ImpersonationAwareFileFactory.createRandomAccessFile(file, mode);
    }

    public Path write(Path path, byte[] bytes, OpenOption ... options) throws IOException {
        return ImpersonationAwareFiles.write(path, bytes, options);
    }

    public FileOutputStream newFileOutputStream(String filename) throws FileNotFoundException {
        return ImpersonationAwareFileFactory.createFileOutputStream(filename);
    }

    public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
        return ImpersonationAwareFileFactory.createFileOutputStream(file);
    }

    public FileOutputStream newFileOutputStream(File file, Boolean append) throws FileNotFoundException {
        return ImpersonationAwareFileFactory.createFileOutputStream(file, append);
    }

    public FileInputStream newFileInputStream(String filename) throws FileNotFoundException {
        return ImpersonationAwareFileFactory.createFileInputStream(filename);
    }

    public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
        return ImpersonationAwareFileFactory.createFileInputStream(file);
    }

    public InputStream newInputStream(Path path, StandardOpenOption options) throws IOException {
        return ImpersonationAwareFiles.newInputStream(path, options);
    }

    public String getWindowsStartMenuDirectory() {
        final char[] pathChars = new char[260];
        // CSIDL_COMMON_PROGRAMS selects the all-users Programs folder of the Start Menu, and
        // SHGFP_TYPE_CURRENT asks for its current location. The path is written into the 260-char
        // buffer, and the call's return value is not checked.
        Shell32.INSTANCE.SHGetFolderPath(null, ShlObj.CSIDL_COMMON_PROGRAMS, null, ShlObj.SHGFP_TYPE_CURRENT, pathChars);
        // Native.toString stops at the first NUL, so unused buffer space is dropped.
        return Native.toString(pathChars);
    }

    public Optional<Path> recursiveFind(File parentDir, String targetFile) {
        // Searches depth-first in the order listFiles returns, which the JDK leaves unspecified. A
        // non-directory start returns empty right away, which also ends the recursion at files.
        parentDir = ImpersonationAwareFileFactory.ensureFileObject(parentDir);

        if (!isDirectory(parentDir)) {
            return Optional.empty();
        }

        File[] filesInDir = parentDir.listFiles();
        // listFiles gives null on an I/O error, which is treated the same as an empty directory.
        if (filesInDir != null) {
            for (File file : filesInDir) {
                // The name comparison is exact and case-sensitive, and a directory with the target
                // name also counts as a match.
                if (file.getName().equals(targetFile)) {
                    return Optional.of(Paths.get(file.getPath()));
                } else {
                    Optional<Path> path = recursiveFind(file, targetFile);
                    // The first match found anywhere below a child is returned, before later
                    // siblings are looked at.
                    if (path.isPresent()) {
                        return path;
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Write a {@link java.util.List} to a file.
     *
     * @param path          to write to
     * @param list          to write
     * @param <T>           the type of the list
     *
     * @throws IOException  on error
     */
    public <T> void writeListToFile(Path path, List<T> list) throws IOException {
        // Writes the list with Java serialization, so every element must be serializable or a
        // NotSerializableException is thrown. The resources close in reverse order, so the object
        // stream flushes before the file stream closes.
        try (FileOutputStream fos = ImpersonationAwareFileFactory.createFileOutputStream(path.toFile()); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(list);
        }
    }

    /**
     * Read a file into an object instance.
     *
     * It's extremely important that this file is trusted before calling this method.
     *
     * @param path  the path to read from
     * @param <T>   expected type of the deserialized file
     *
     * @return expected type of <T>
     *
     * @throws ClassNotFoundException   on error
     * @throws IOException              on error
     */
    public <T> T readFile(Path path) throws ClassNotFoundException, IOException {
        try (FileInputStream fis = ImpersonationAwareFileFactory.createFileInputStream(path.toFile());
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // The cast is unchecked because of erasure, so a wrong type shows up as a
            // ClassCastException where the caller uses the result, not here.
            return (T) ois.readObject();
        }
    }

    /**
     * Gets all of the sub-directories in a given parent directory
     *
     * @param parentDirectory parent directory that will be searched for sub-directories
     * @return a list of sub-directories that exist in the provided parent directory
     */
    public Collection<File> getSubDirectories(File parentDirectory) {
        // Only entries for which File.isDirectory is true are kept. A missing or unreadable parent
        // gives null from listFiles.
        File[] subDirectories = ImpersonationAwareFileFactory.ensureFileObject(parentDirectory).listFiles(File::isDirectory);
        // A null listing becomes an empty ArrayList. Otherwise Arrays.asList returns a fixed-size
        // list, so callers cannot add to or remove from it.
        return subDirectories != null ? Arrays.asList(subDirectories) : new ArrayList<>();
    }

    public File[] listFiles(File baseDir, FileFilter filter) {
        // Unlike getSubDirectories, this returns listFiles' null as it is, so callers must check
        // for it.
        return ImpersonationAwareFileFactory.ensureFileObject(baseDir).listFiles(filter);
    }

    public boolean fileCanRead(final File baseDir) {
        Objects.requireNonNull(baseDir);

        // requireNonNull rejects a null argument before the factory sees it.
        return ImpersonationAwareFileFactory.ensureFileObject(baseDir).canRead();
    }

    public Path createTempDirectory(final String prefix) throws IOException
    {
        return ImpersonationAwareFiles.createTempDirectory(prefix);
    }

    public File createTempFile(final String prefix, final String suffix) throws IOException
    {
        // The temp file is created through ImpersonationAwareFiles and then converted to a File.
        return ImpersonationAwareFiles.createTempFile(prefix, suffix).toFile();
    }

    public void forceDelete(final File file) throws IOException
    {
        // Runs through ImpersonationAwareFiles.delete rather than through FileUtils.
        ImpersonationAwareFiles.delete(file.toPath());
    }

    public void verifyFileExistsAtURL(final URL url) throws IOException, NotFoundException
    {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A HEAD request checks that the resource is there without downloading the body.
        connection.setRequestMethod("HEAD");
        // Only 200 counts as found. Any other code, including other 2xx and 3xx codes the
        // connection does not follow, is treated as missing.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            log.debug("Received response code {} while attempting to verify file exists at url {}",
                    connection.getResponseCode(), url);
            // NotFoundException is the JAX-RS unchecked exception, thrown with the URL and the
            // response code in its message.
            throw new NotFoundException(
                    String.format("No file found at URL: %s, Response Code: %d", url, connection.getResponseCode()));
        }
    }

    /**
     * The connection is opened only to obtain its URL. The transfer is done by FileUtils with
     * 60,000 ms connect and read timeouts. The caller owns the returned temp file and must delete
     * it; a failed download deletes it.
     */
    public File copyURLToFile(final URL url)
            throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The temp file is created before the download, so its name can appear in the log line
        // that follows.
        final File tempFile = createTempFile("client", ".manifest");
        final int connectionTimeout = (int) Time.MINUTE;
        final int readTimeout = (int) Time.MINUTE;

        log.debug("Downloading {} to {} ...", url.toString(), tempFile);

        // The stopwatch covers only the copy, and its stop value is logged as the download time.
        Stopwatch st = new Stopwatch();
        try {
            FileUtils.copyURLToFile(connection.getURL(), tempFile, connectionTimeout, readTimeout);
        } catch (final IOException e) {
            // The caller never learns the name of a failed download's temp file, so it goes here.
            FileUtils.deleteQuietly(tempFile);
            throw e;
        }
        // tempFile.length() logs the number of bytes downloaded.
        log.debug("Done downloading - time(ms)={}: {} to {} ({})", st.stop(), url.toString(), tempFile, tempFile.length());

        return tempFile;
    }
}
