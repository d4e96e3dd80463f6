package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.mac.MacFileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.ImpersonationAwareFileFactory;
import com.renrilin.os.file.ImpersonationAwareFiles;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A convenience class providing a set of basic operations on java.io.File (and related) objects.
 *
 */
@Deprecated
public class FileUtility
{

    private static final Logger log = LoggerFactory.getLogger(FileUtility.class);

    public static final char SEP_CHAR = '/';
    public static final char WIN_SEP_CHAR = '\\';
    public static final String SEP = "/";
    public static final char DOT_CHAR = '.';
    public static final String DOT = ".";
    public static final String COLON = ":";
    public static final char COLON_CHAR = ':';
    public static final char LOWER_A_CHAR = 'a';
    public static final String EMPTY = "";
    public static final String DRIVE = "//";
    public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";
    public static final String[] MAC_BUNDLE_EXTENSIONS =
        new String[] { ".oo3", ".rtfd", ".app", ".pages", ".service", ".pkg",
                ".mpkg", ".bundle", ".component", ".kext", ".clr", ".slidesaver",
                ".key", ".graffle", ".bnz", ".svxsite" };

    public static final String WINDOWS_SHORTCUT_EXT = ".lnk";


    /**
     * Upper bound for one transferTo call in copyFile: 10485760 bytes = 10 * 1024 * 1024, i.e. 10
     * MiB.
     */
    private static final long MAX_FILE_TRANSFER_BLOCK_SIZE = 10485760L;

    public static final String VOLUMES = "/Volumes/";

    /** Files smaller than this are read into memory in one pass when zipping. */
    private static final int MAX_SINGLE_PASS_SIZE = 5242880;

    public static final String ZIP_DIR_TERMINATOR = "/";


    /**
     * @param pathname The pathname of the file whose path should be ensured.
     * @return <code>true</code> if the necessary directories already exist, or could be created.
     * @see #ensureDir(File)
     */
    public static boolean ensurePath(String pathname)
    {
        return ensurePath(ImpersonationAwareFileFactory.createFileObject(pathname));
    }


    /**
     * @param pathname the directory to ensure exists
     * @return returns true if the directory exists or was created, false otherwise
     */
    public static boolean ensureDir(String pathname)
    {
        return ensureDir(ImpersonationAwareFileFactory.createFileObject(pathname));
    }


    /**
     * @param file File object to ensure that the parent directory exists
     * @return true if the parent directory exists or was created
     */
    public static boolean ensurePath(File file)
    {
        return ensurePath(file, false);
    }

    /**
     * @param file File object to ensure that the parent directory exists
     * @param reuseParentPermissions Causes the permissions from each created directory's parent directory to be
     * inherited by the created directory.
     * @return true if the parent directory exists or was created
     */
    public static boolean ensurePath(File file, boolean reuseParentPermissions)
    {
        // The absolute form gives a bare relative name the working directory as its parent.
        return ensureDir(ImpersonationAwareFileFactory.ensureFileObject(file).getAbsoluteFile().getParentFile(), reuseParentPermissions);
    }


    /**
     * @param directory the directory to ensure exists
     * @return true if the directory exists or was created
     */
    public static boolean ensureDir(File directory)
    {
        return ensureDir(directory, false);
    }

    /**
     * @param directory the directory to ensure exists
     * @param reuseParentPermissions Causes the permissions from each created directory's parent directory to be
     * inherited by the created directory.
     * @return true if the directory exists or was created
     */
    public static boolean ensureDir(File directory, boolean reuseParentPermissions)
    {
        if (directory == null)
            throw new NullPointerException();

        directory = ImpersonationAwareFileFactory.ensureFileObject(directory);

        // Only existence is checked, so an existing plain file at this path also gives true.
        if (!directory.exists())
        {
            return mkdirs(directory, reuseParentPermissions);
        }
        else
        {
            return true;
        }
    }


    /**
     * Ensures that the given file exists, creating it as a directory or as an empty file as requested. Fails if the
     * file is of the other type:
     * <ul>
     * <li><code>dir == true && file.isFile()</code></li>
     * <li><code>dir == false && file.isDirectory()</code></li>
     * </ul>
     *
     * @param file object to ensure exists
     * @param dir true if object should be a directory, false otherwise
     * @throws java.io.IOException if the file object does not meet the passed in criteria
     */
    public static void ensureExists(File file, boolean dir) throws IOException
    {
        if (file == null)
            throw new NullPointerException();

        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        if (!file.exists())
        {
            if (dir)
                mkdirs(file);
            else
                file.createNewFile();
        }
        if ((dir && file.isFile()) || (!dir && file.isDirectory()))
            throw new IOException("FileUtility.ensureExists(): File reference was not expected type; file=" +
                    file.getAbsolutePath() + "; dir=" + dir);

    }

    /**
     * Creates the given directory and any nonexistent parent directories. Null is not a valid path.
     *
     * @param dir Directory that should exist.
     * @return True if the directory was created, false otherwise.
     */
    public static boolean mkdirs(File dir)
    {
        return mkdirs(dir, false);
    }

    /**
     * Creates the given directory and any nonexistent parent directories. Null is not a valid path.
     *
     * @param file Directory that should exist.
     * @param reuseParentPermissions Causes the permissions from each created directory's parent directory to be
     * inherited by the created directory.
     * @return True if the directory was created, false otherwise.
     */
    public static boolean mkdirs(File file, boolean reuseParentPermissions)
    {
        switch (SystemProperties.getOs())
        {
            case Windows:
                return mkdirsOnWindows(file, reuseParentPermissions);
            case Macintosh:
                return mkdirsOnMac(file, reuseParentPermissions);
            case Linux:
                return mkdirsOnLinux(file, reuseParentPermissions);

            // Any OS without its own branch gets a plain mkdirs, and a requested permission copy
            // is only warned about.
            default:
                if (reuseParentPermissions)
                    log.warn("Requested parent permissions be used to create directory={} on unsupported OS={}", file,
                            SystemProperties.getOs());

                return ImpersonationAwareFileFactory.ensureFileObject(file).mkdirs();
        }
    }

    /**
     * Creates the given directory and any nonexistent parent directories on a Mac. Volume roots are never created.
     * <p>
     *
     * @param file the directory to create
     * @param reuseParentPermissions Causes the owner and permissions from each created directory's parent directory to
     * be inherited by the created directory.
     * @return True if the directory was created, false otherwise.
     */
    private static boolean mkdirsOnMac(File file, boolean reuseParentPermissions)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        if (file.exists())
        {
            // An existing directory gives false here, so "false" means "not created by this call",
            // not "does not exist".
            return false;
        }

        try
        {
            // removes unnecessary '/'s and resolves '..'
            file = file.getCanonicalFile();

        }
        catch (IOException e)
        {
            return false;
        }

        // volume roots cannot be created
        if (isSafePathAVolume(fixSeparators(file.getAbsolutePath())))
        {
            return false;
        }

        File parent = file.getParentFile();

        boolean made;
        if (parent != null)
        {
            // Ancestors are created first, from the top down; the recursive call returns false for
            // a parent that already exists, so parent.exists() is what lets the child be made
            // under an existing parent.
            if (mkdirsOnMac(parent, reuseParentPermissions) || parent.exists())
            {
                made = file.mkdir();
            }
            else
            {
                made = false;
            }
        }
        else
            made = false;

        // Once the directory is created, clone the parent's owner and permissions onto it if requested
        if (made)
        {
            // If copying owner or permissions fails, the directory stays created but false is
            // returned.
            if (reuseParentPermissions)
            {
                try
                {
                    Path parentPath = parent.toPath();
                    Path childPath = file.toPath();
                    UserPrincipal owner = ImpersonationAwareFiles.getOwner(parentPath);
                    Set<PosixFilePermission> permissions = ImpersonationAwareFiles.getPosixFilePermissions(parentPath);
                    log.debug("MAC set owner={} permissions={}", owner, permissions);
                    ImpersonationAwareFiles.setOwner(childPath, owner);
                    ImpersonationAwareFiles.setPosixFilePermissions(childPath, permissions );
                }
                catch (IOException e)
                {
                    return  false;
                }
            }
            return true;
        }
        else
            return false;
    }

    private static boolean mkdirsOnWindows(File file, boolean reuseParentPermissions)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);
        if (file == null)
            throw new NullPointerException();

        // Without reuseParentPermissions this is a plain mkdirs; with it, each missing level is
        // made separately so it can take its parent's ACL.
        if (!reuseParentPermissions)
        {
            return file.mkdirs();
        }

        if (file.exists())
            return false;

        // removes unnecessary '/'s and resolves '..'
        try
        {
            file = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            return false;
        }

        File parent = file.getParentFile();

        boolean created;

        if (parent == null)
            created = false;
        else if (mkdirs(parent, true) || parent.exists())
            created = file.mkdir();
        else
            created = false;

        if (created)
        {
            Path parentPath = parent.toPath();

            Path childPath = file.toPath();

            try
            {
                AclFileAttributeView parentView = ImpersonationAwareFiles.getFileAttributeView( parentPath, AclFileAttributeView.class );
                AclFileAttributeView childView = ImpersonationAwareFiles.getFileAttributeView( childPath, AclFileAttributeView.class );

                // A null view means the ACL cannot be read or set at this path; the directory
                // stays created and false is returned.
                if( parentView == null || childView == null )
                {
                    log.debug("Unable to retrieve required ACL file attribute views for item at path={} and/or its parent, parentView={} childView={}",
                            childPath, parentView, childView );
                    return false;
                }

                List<AclEntry> parentAcls = parentView.getAcl();
                if( parentAcls == null )
                {
                    log.debug("parentAcls is null, unable to set ACLs for path={}", childPath );
                    return false;
                }
                log.debug("Set ACLs={} for path={}", parentAcls, childPath );
                // The child's ACL is replaced by exactly the parent's list.
                childView.setAcl( parentAcls );

                return true;
            }
            catch( IOException e )
            {
                log.debug( "Problem occurred attempting to set ACLs for path={}", childPath, e );

                return false;
            }
        }

        return false;

    }

    private static boolean mkdirsOnLinux(File file, boolean reuseParentPermissions)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);
        if (file == null)
            throw new NullPointerException();

        // Without reuseParentPermissions this is a plain mkdirs; with it, each missing level is
        // made separately so owner and mode can be copied from its parent.
        if (!reuseParentPermissions)
            return file.mkdirs();

        if (file.exists())
            return false;

        // removes unnecessary '/'s and resolves '..'
        try
        {
            file = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            return false;
        }

        File parent = file.getParentFile();

        boolean created;
        if (parent == null)
        {
            created = false;
        }
        else if (mkdirs(parent, true) || parent.exists())
        {
            created = file.mkdir();
        }
        else
        {
            created = false;
        }

        if (!created)
            return false;

        // Once the directory is created, clone the parent's owner and permissions onto it
        Path parentPath = parent.toPath();
        Path childPath = file.toPath();

        try
        {
            UserPrincipal owner = ImpersonationAwareFiles.getOwner(parentPath);
            Set<PosixFilePermission> permissions = ImpersonationAwareFiles.getPosixFilePermissions( parentPath );
            log.debug("Set owner={} permissions={} for path={}", owner, permissions, childPath );
            ImpersonationAwareFiles.setOwner( childPath, owner);
            ImpersonationAwareFiles.setPosixFilePermissions( childPath, permissions);
        }
        catch (IOException e)
        {
            // The directory stays created even though false is returned.
            return  false;
        }

        return true;
    }

    /**
     * Creates the given directory.
     *
     * @param newDir Directory to create
     * @return True if the directory was created, false otherwise.
     */
    public static boolean mkdir(File newDir)
    {
        // On a Mac a volume root is never created as a plain directory; elsewhere this is
        // File.mkdir.
        if (SystemProperties.isOs(Os.Macintosh))
        {
            return mkdirOnMac(newDir);
        }
        else
        {
            return ImpersonationAwareFileFactory.ensureFileObject(newDir).mkdir();
        }
    }

    /**
     * Creates the given directory on a Mac. Volume roots are never created.
     * <p>
     *
     * @param file the directory to create
     * @return True if the directory was created, false otherwise.
     */
    private static boolean mkdirOnMac(File file)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        if (file.exists())
        {
            return false;
        }

        try
        {
            // removes unnecessary '/'s and resolves '..'
            file = file.getCanonicalFile();

        }
        catch (IOException e)
        {
            return false;
        }

        // volume roots cannot be created
        if (isSafePathAVolume(fixSeparators(file.getAbsolutePath())))
        {
            return false;
        }
        else
        {
            return file.mkdir();
        }
    }

    /**
     * Moves a file from a src to the dest.
     * <p>
     *
     * @param src Source location to move from
     * @param dest Destination location
     * @return true if the file was moved
     * @throws NullPointerException Dest or source path are null.
     */
    public static boolean move(File src, File dest)
    {

        if (src == null)
            throw new NullPointerException();
        if (dest == null)
            throw new NullPointerException();

        src = ImpersonationAwareFileFactory.ensureFileObject( src );
        dest = ImpersonationAwareFileFactory.ensureFileObject( dest );

        switch (SystemProperties.getOs())
        {
            case Windows:
            case Linux:
            case Other:
                // Windows, Linux and Other use File.renameTo, which reports failure only by
                // returning false.
                return src.renameTo(dest);

            case Macintosh:
                // The native move reports success as a byte: 0 means failure, any other value
                // success.
                final byte success = MacFileUtility.INSTANCE.c42_move_file(src.getAbsolutePath(), dest.getAbsolutePath());

                if (success == 0)
                {
                    log.warn("Failed to move item from source={} to target={}  See engine_error.log for more details.",
                            src, dest);
                    return false;
                }
                else
                {
                    return true;
                }

            default:
                throw new UnsupportedOperationException("Unhandled operating system=" + SystemProperties.getOsName());
        }

    }

    /**
     * Returns true if the file exists and is a directory. A file system root always counts as a directory.
     * <p>
     *
     * @param file the file to check, may be null
     * @return True if the file is a directory.
     */
    public static boolean isDirectory(File file)
    {
        if (file == null)
            return false;

        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        try
        {
            // removes unnecessary '/'s and resolves '..'
            File trueFile = file.getCanonicalFile();
            if (!trueFile.exists())
            {
                return false;
            }
            // A canonical file without a parent is a filesystem root, which counts as a directory.
            if (trueFile.getParentFile() == null)
            {
                // a root is always a directory
                return true;
            }

        }
        catch (IOException e)
        {
            return false;
        }
        // The test runs on the file as given; File.isDirectory follows links, so a link to a
        // directory counts.
        return file.isDirectory();
    }


    /**
     * Determines whether the file is a symbolic link by comparing its canonical path with its path under the
     * canonical parent directory.
     *<p>
     *
     * @param file The file to check for
     * @return true if file is symlink
     */
    public static boolean isSymlink(File file)
    {
        if (file == null)
        {
            throw new NullPointerException();
        }

        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        try
        {
            File canonicalFile;
            // A file without a parent component, such as a root or a bare name, is compared as
            // given.
            if (file.getParent() == null)
            {
                canonicalFile = file;
            }
            else
            {
                File canonicalParentDir = file.getParentFile().getCanonicalFile();
                canonicalFile = ImpersonationAwareFileFactory.createFileObject( canonicalParentDir, file.getName() );
            }
            // Only the parent chain was resolved, so the canonical and absolute forms differ only
            // when the last component is itself a link, e.g. /a/link pointing to /b/target.
            return !(canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile()));
        }
        catch (IOException e)
        {
            // An I/O failure while resolving paths is rethrown unchecked rather than reported as
            // "not a link".
            throw new DebugRuntimeException("Error checking symlink", e);
        }
    }


    /**
     * This method will return true if the file is an empty directory, is not a directory, or its contents cannot be
     * listed.
     * <p>
     *
     * @param directory The directory to check.
     * @return Returns true if the directory is empty or cannot be treated as a directory.
     */
    public static boolean isDirectoryEmpty(File directory)
    {
        // Unlike isEmptyDirectory, a missing file or a non-directory counts as empty here.
        if (!isDirectory(directory))
        {
            return true;
        }
        String[] files = ImpersonationAwareFileFactory.ensureFileObject( directory ).list();
        if (files == null)
        {
            return true;
        }
        return files.length == 0;
    }

    /**
     * Returns the last component of the path, ignoring one trailing {@link #SEP_CHAR}. A path of length one, or a
     * path without any {@link #SEP_CHAR}, is returned unchanged.
     *
     * @param directory the path of the directory
     * @return a trailing substring
     */
    public static String getDirectoryName(String directory)
    {
        // A single character such as "/" is returned as is; "/usr/lib/" gives "lib", and only "/"
        // counts as a separator.
        if (directory.length() == 1)
        {
            return directory;
        }
        if (directory.endsWith(SEP))
        {
            directory = directory.substring(0, directory.length() - 1);
        }
        int pos = directory.lastIndexOf(SEP_CHAR);
        if (pos == -1)
        {
            return directory;
        }
        return (directory.substring(pos + 1));
    }


    /**
     * This method compares the given file object's absolute path with its canonical path. If the file is on a
     * volume that is case-insensitive and the path name has the exact same capitalization, these paths should be equal.
     * <p>
     *
     * @param file Tests to see if file exists and has exact name, including capitalization.
     * @return false if the file doesn't exist or the paths differ
     */
    @Deprecated
    public static boolean existsWithExactName(File file)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        if (!file.exists())
        {
            return false;
        }
        try
        {
            // Canonical form resolves links and real name case, so a different case on a
            // case-insensitive volume, or a link anywhere in the path, gives false.
            String givenPath = fixSeparators(file.getAbsolutePath());
            String realPath = fixSeparators(file.getCanonicalPath());
            return givenPath.equals(realPath);
        }
        catch (IOException e)
        {
            log.warn("{}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Test if the file is locked.
     *
     * @param file to test for lock
     * @return locked
     */
    public static boolean isLocked(File file)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        boolean locked = false;
        if (!file.exists())
            return locked;

        // The file is opened for writing, so an existing file that cannot be opened that way is
        // reported as locked through isLockedException.
        try (RandomAccessFile raf = ImpersonationAwareFileFactory.createRandomAccessFile(file, "rw") )
        {
            try (FileChannel fc = raf.getChannel(); FileLock lock = fc.tryLock())
            {
                // tryLock returns null when another process holds an overlapping lock; a lock held
                // in this JVM throws OverlappingFileLockException instead, which is also counted
                // as locked.
                locked = lock == null;
                if (lock != null)
                {
                    lock.release();
                }
            }
            catch (Throwable e)
            {
                if (isLockedException(file, e))
                {
                    return true;
                }
            }
        }
        catch (Throwable e)
        {
            if (isLockedException(file, e))
            {
                return true;
            }
        }
        // Any other failure is reported as not locked.
        return locked;
    }

    /**
     * Take a Throwable and determine whether it was caused by a locked file.
     * <p>
     *
     * @param file associated with {@link Throwable} e
     * @param e that occurred, maybe from a locked file
     * @return whether {@code e} looks like a file lock
     */
    public static boolean isLockedException(File file, final Throwable e)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject(file);

        if (e instanceof OverlappingFileLockException)
        {
            return true;
        }
        // A FileNotFoundException for a file that exists is taken to mean that another process
        // holds it.
        if (e instanceof FileNotFoundException && file.exists())
        {
            return true;
        }
        if (e instanceof IOException)
        {
            String msg = e.getMessage();
            // Any message containing "lock", in any case, counts; only the exception and its
            // direct cause are checked, not deeper causes.
            if (LangUtils.hasValue(msg) && msg.toLowerCase().contains("lock"))
            {
                log.debug("File locked (VSS)", file, e);
                return true;
            }
            else if (e.getCause() != null)
            {
                msg = e.getCause().getMessage();
                if (LangUtils.hasValue(msg) && msg.toLowerCase().contains("lock"))
                {
                    log.debug("File locked (VSS)", file, e);
                    return true;
                }
            }
        }
        log.debug("File not locked (VSS)", file, e);
        return false;
    }

    /**
     * Returns the path of the specified file with normalized file separators. Generally useful for comparison callers
     * will still need to handle case sensitivity and directory terminators to handle all comparison cases.
     * <p>
     *
     * @param file The file whose path is wanted
     * @return The file path with normalized file separators.
     */
    public static String getSafePath(File file)
    {
        return getSafePath(file, SystemProperties.getOs());
    }


    /**
     * Returns the path of the specified file with normalized file separators. On Windows the drive letter is made
     * upper case.
     * <p>
     *
     * @param file The file whose path is wanted
     * @param os passed in operating system
     * @return The file path with normalized file separators.
     */
    public static String getSafePath(File file, Os os)
    {
        String path = fixSeparators( ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath() );
        // Separators follow the running OS (through fixSeparators); only the drive-letter case
        // follows os: a first character of 'a' or above is upper-cased, so "c:/x" becomes "C:/x".
        if (Os.Windows.equals(os) && path.charAt(0) >= LOWER_A_CHAR)
        {
            path = path.substring(0, 1).toUpperCase() + path.substring(1);
        }
        return path;
    }


    /**
     * Compares two paths, using {@link #fixSeparators(String)} to change their separators before doing a String
     * compare. This method does <strong>not</strong> check for case differences or directory terminator differences.
     * <p>
     *
     * @param p1 path one
     * @param p2 path two
     * @return comparison value as from {@link String#compareTo(String)}
     */
    public static int compareSafePaths(String p1, String p2)
    {
        return fixSeparators(p1).compareTo(fixSeparators(p2));
    }

    /**
     * Replaces back slashes with forward slashes when running on Windows or when the path is a Windows absolute path.
     * <p>
     *
     * @param path the path to fix
     * @return the path with the correct separators
     */
    public static String fixSeparators(String path)
    {
        if (path == null)
        {
            return null;
        }

        // Off Windows, backslashes are kept unless the path looks like "X:\" or "X:/"; "c:\dir\f"
        // becomes "c:/dir/f" everywhere, while "dir\f" stays unchanged on Linux.
        boolean shouldReplace = SystemProperties.isOs(Os.Windows) || isWindowsAbsolutePath(path);
        return shouldReplace ? path.replace(WIN_SEP_CHAR, SEP_CHAR) : path;
    }

    /**
     * Replace all of the back slashes in path. This method should rarely be used. Unless you really think you have a
     * valid use, you probably want to fixSeparators.
     * <p>
     *
     * @param path our input path
     * @return the path with back slashes replaced with unix style seperators
     */
    public static String replaceBackSlashes(String path)
    {
        if (path == null)
        {
            return null;
        }
        else
        {
            return path.replace(WIN_SEP_CHAR, SEP_CHAR);
        }
    }

    /**
     * The inverse method to {@link #fixSeparators(String)} in that it takes a "safe" format path and converts it to the
     * specified {@link Os} format
     * <p>
     *
     * @param path the "safe" format path
     * @param os the OS to use
     * @return the string as represented by this OS
     */
    public static String fixSeparatorsToOs(String path, Os os)
    {
        if (os.equals(Os.Windows))
        {
            return path.replace(SEP_CHAR, WIN_SEP_CHAR);
        }
        else
        {
            // Unlike fixSeparators, backslashes are replaced here regardless of the running OS.
            return path.replace(WIN_SEP_CHAR, SEP_CHAR);
        }
    }

    /**
     * Replaces every colon after the first one with '_', and a trailing space of each path component with '_'.
     * <p>
     *
     * @param path the path to treat
     * @return the treated path
     */
    public static String replaceInvalidWindowsCharacters(String path)
    {
        if (path == null)
            return null;
        String outputPath = path;
        // Keep the first colon, replace any later ones
        int firstColonInd = outputPath.indexOf(COLON_CHAR);
        // Everything after the first colon has its colons replaced, e.g. "C:/a:b/c " becomes
        // "C:/a_b/c_"; only one trailing space per component is replaced, so "a  " becomes "a _".
        if (firstColonInd > -1 && outputPath.indexOf(COLON_CHAR, firstColonInd + 1) > -1)
            outputPath =
                outputPath.substring(0, firstColonInd + 1) +
                    outputPath.substring(firstColonInd + 1).replace(COLON_CHAR, '_');
        String[] pathComponents = outputPath.split(SEP);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pathComponents.length; i++)
        {
            String component = pathComponents[i];
            if (component.endsWith(" "))
                component = component.substring(0, component.length() - 1) + "_";
            if (i > 0)
                builder.append(SEP);
            builder.append(component);
        }
        // split drops trailing empty strings, so a trailing separator has to be added back.
        if (path.endsWith(SEP))
            builder.append(SEP);
        return builder.toString();
    }


    /**
     * Returns a fixed-separator, non-absolute path string. The first colon, a leading {@link #DRIVE} and then a
     * leading separator are removed. Useful for constructing paths for comparing between volumes.
     * <p>
     *
     * @param path the path to process
     * @return the non-absolute path
     */
    public static String nonAbsolute(String path)
    {
        // get safe path
        path = fixSeparators(path);

        // a windows path
        path = path.replaceFirst(FileUtility.COLON, EMPTY);

        if (path.indexOf(DRIVE) == 0)
        {
            path = path.substring(DRIVE.length());
        }

        if (path.indexOf(SEP_CHAR) == 0)
        {
            path = path.substring(SEP.length());
        }

        // Examples: "C:/Users/x" gives "C/Users/x", "//server/share/x" gives "server/share/x",
        // "/home/x" gives "home/x"; only the first colon is removed, wherever it is.
        return path;
    }

    /**
     * Determines if a given file object is a parent of the second given file. This will be as reliable as the system's
     * reporting of those file paths allows.
     * <p>
     *
     * @param parentDir The candidate parent directory.
     * @param childFile The child file whose parent we're trying to identify.
     * @return <code>true</code> if the given parent is truly a parent of the given child.
     */
    public static boolean isParent(File parentDir, File childFile)
    {
        parentDir = ImpersonationAwareFileFactory.ensureFileObject( parentDir );
        childFile = ImpersonationAwareFileFactory.ensureFileObject( childFile );
        return isParent(parentDir.getAbsolutePath(), childFile.getAbsolutePath());
    }


    /**
     * Determines if a given path is a parent of the second given path. The comparison is case sensitive.
     * <p>
     *
     * @param parentPath Path to the candidate parent directory.
     * @param childPath Path to the child file whose parent we're trying to identify.
     * @return <code>true</code> if the given parent is truly a parent of the given child.
     */
    public static boolean isParent(String parentPath, String childPath)
    {
        String parent = fixSeparators(parentPath);
        if (!parent.endsWith(SEP))
        {
            parent += SEP;
        }

        String child = fixSeparators(childPath);
        // The appended separator keeps "/a/bc" from counting as under "/a/b", and the length test
        // keeps a path from being its own parent; nothing is canonicalized, so ".." is compared as
        // text.
        return (child.length() > parent.length() && child.startsWith(parent));
    }


    /**
     * Copies the given files into a target directory, creating the directory first if needed.
     * <p>
     *
     * @param toDir Copy the given files into this directory.
     * @param files Listing of files to be copied into the given target directory
     * @throws IOException IOException from copy file
     */
    public static void copyFiles(File toDir, File... files) throws IOException
    {
        // The result of mkdirs is not used; the existence check that follows decides whether to go
        // on.
        mkdirs(toDir);
        toDir = ImpersonationAwareFileFactory.ensureFileObject(toDir);
        if (!toDir.exists() || !toDir.isDirectory()) {
            log.warn("copyFiles: toDir must be a valid directory!");
            return;
        }

        for (File file : files)
        {
            try
            {
                copyFile(file, toDir);
            }
            catch (IOException e)
            {
                log.warn("File could not be copied: {}", ImpersonationAwareFileFactory.ensureFileObject(file).getAbsolutePath());
                // Copying stops at the first failure; files already copied stay in the target.
                throw e;
            }
        }
    }


    /**
     * Copies the given original file to the target location.
     * <p>
     *
     * @param orig Source file located on the filesystem.
     * @param copy Attempts to create a new file at this target location or possibly in an existing directory.
     * @return The copied file object.
     * @throws IOException If file can not be created or the original file can not be read.
     */
    public static File copyFile(File orig, File copy) throws IOException
    {
        // The target's parent directories are made first; a missing source fails with
        // FileNotFoundException when it is opened, before the copy is created.
        ensurePath(copy);

        orig = ImpersonationAwareFileFactory.ensureFileObject( orig );
        copy = ImpersonationAwareFileFactory.ensureFileObject( copy );

        File copyFile = copy;
        // When the target is an existing directory the copy goes inside it under the source's
        // name; an existing target file is truncated and overwritten.
        if (copy.exists() && copy.isDirectory())
        {
            // The target is a directory, so copy into it under the original name
            copyFile = ImpersonationAwareFileFactory.createFileObject(copy.getAbsolutePath() + SEP + orig.getName());
        }

        try (FileInputStream fis = ImpersonationAwareFileFactory.createFileInputStream( orig );
             FileOutputStream fos = ImpersonationAwareFileFactory.createFileOutputStream( copyFile );
             FileChannel isChannel = fis.getChannel();
             FileChannel osChannel = fos.getChannel())
        {
            long position = 0;
            do
            {
                // transferTo may move fewer bytes than asked, so the loop repeats until the
                // position reaches the source size; with the 10 MiB cap a 25 MiB file needs at
                // least three calls (10 + 10 + 5), and an empty file runs one call that moves 0
                // bytes and stops.
                position += isChannel.transferTo(position, MAX_FILE_TRANSFER_BLOCK_SIZE, osChannel);
            }
            while (position < isChannel.size());
        }
        return copyFile;
    }

    /**
     * Determines if a file represents an empty directory.
     * <p>
     *
     * @param file A <code>File</code> that may or may not represent a directory
     * @return {@code true} if the file is a directory with no entries or whose entries cannot be listed.
     * {@code false} if the file is not a directory or if the directory is not empty.
     */
    public static boolean isEmptyDirectory(File file)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        // A non-directory gives false here, unlike isDirectoryEmpty.
        if (file.isDirectory())
        {
            String[] files = file.list();
            return files == null || files.length == 0;
        }
        return false;
    }


    /**
     * This deletes a directory recursively along with all subdirectories and files.
     * <p>
     *
     * @param filename Delete all files below starting with given directory.
     * @return true if everything was deleted.
     */
    public static boolean deleteAll(String filename)
    {
        return deleteAll(ImpersonationAwareFileFactory.createFileObject(filename), true);
    }


    /**
     * Version of <code>deleteAll()</code> that takes a path from the new {@link java.nio.file.FileSystem} API
     * <p>
     *
     * @param filepath The path to the file or directory to delete
     * @return true if everything was deleted.
     */
    public static boolean deleteAll(Path filepath)
    {
        return deleteAll(ImpersonationAwareFileFactory.createFileObject(filepath.toString()), true);
    }

    /**
     * This deletes a directory recursively along with all subdirectories and files.
     * <p>
     *
     * @param file the directory or file to delete
     * @return true if everything was deleted.
     */
    public static boolean deleteAll(File file)
    {
        return deleteAll(file, true);
    }


    /**
     * This deletes a directory recursively along with all subdirectories and files.
     * <p>
     *
     * @param filename Delete all files below starting with given directory.
     * @param removeDir also remove directories if true
     * @return true if everything that was to be deleted was deleted.
     */
    public static boolean deleteAll(File filename, boolean removeDir)
    {
        return deleteAll(filename, removeDir, true);
    }

    /**
     * This deletes a directory recursively along with all subdirectories and files.
     * <p>
     *
     * @param filename Delete all files below starting with given directory.
     * @param removeDirs also remove directories
     * @param removeTop delete the top file or directory
     * @return true if everything that was to be deleted was deleted; stops at the first failure.
     */
    public static boolean deleteAll(File filename, boolean removeDirs, boolean removeTop)
    {
        filename = ImpersonationAwareFileFactory.ensureFileObject( filename );

        // A symlinked directory is not descended into; File.delete then removes the link itself,
        // not the target's contents.
        if (isDirectory(filename) && !isSymlink(filename))
        {
            File[] files = filename.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    // Children are always removed themselves; removeTop only affects the top item.
                    // The walk stops at the first failure, leaving the rest in place.
                    if (!deleteAll(file, removeDirs, true))
                    {
                        return false;
                    }
                }
            }
        }
        boolean deleted;
        // With removeDirs false, directories stay but the files inside are deleted; with removeTop
        // false, the top item stays but is still emptied.
        if (!removeTop || (isDirectory(filename) && !removeDirs))
        {
            deleted = true;
        }
        else
        {
            deleted = filename.delete();
        }
        return deleted;
    }

    /**
     * Delete files in a specified directory with names that match a passed pattern.
     * <p>
     *
     * @param directoryName Delete all matching files in this directory; directoryName will not be treated as recursive.
     * @param patternRegex Pattern to match, can be either exact match or regular expression.
     * @return Number of successfully deleted files.
     */
    public static int deleteFiles(String directoryName, String patternRegex)
    {
        return deleteFiles(ImpersonationAwareFileFactory.createFileObject(directoryName), patternRegex);
    }


    /**
     * Delete files in a specified directory with names that match a passed pattern, using the new {@link
     * java.nio.file.FileSystem} API.
     * <p>
     *
     * @param directoryPath Path of the directory; it will not be treated as recursive.
     * @param patternRegex Pattern to match, can be either exact match or regular expression.
     * @return Number of successfully deleted files.
     */
    public static int deleteFiles(Path directoryPath, String patternRegex)
    {
        return deleteFiles(ImpersonationAwareFileFactory.createFileObject(directoryPath.toString()), patternRegex);
    }

    /**
     * Delete files in a specified directory with names that match a passed pattern.
     * <p>
     *
     * @param directory Delete all matching files in this directory; it will not be treated as recursive.
     * @param patternRegex Pattern to match, can be either exact match or regular expression.
     * @return Number of successfully deleted files.
     */
    public static int deleteFiles(File directory, final String patternRegex)
    {
        int numDeleted = 0;

        File[] files = ImpersonationAwareFileFactory.ensureFileObject( directory ).listFiles(new PatternFileFilter(patternRegex));

        if (files != null)
        {
            for (File file : files)
            {
                if (file.delete())
                {
                    numDeleted++;
                }
            }
        }

        return numDeleted;
    }


    /**
     * Generates an MD5 checksum of the file's contents. For a directory the checksum is of its path.
     * <p>
     *
     * @param file the file to generate a checksum for
     * @return a checksum for the file
     * @throws IOException if there is an issue reading the file
     * @throws NullPointerException if file is null
     */
    public static MD5Value generateFileChecksum(File file) throws IOException
    {
        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        if (file == null)
        {
            throw new NullPointerException();
        }
        if (isDirectory(file))
        {
            MD5Digest md5 = new MD5Digest();
            // A directory's checksum covers its path string as given, not its contents, so two
            // directories match only when their paths are equal.
            md5.update(file.getPath());
            return md5.digest();
        }
        else
        {
            return MD5Digest.generateChecksum(file);
        }
    }

    /**
     * Generates checksums for two files and compares them.
     * <p>
     *
     * @param fileOne the first file to generate a checksum for
     * @param fileTwo the second file to generate a checksum for
     * @return if the two files have the same checksum
     * @throws IOException if there is an issue reading the file
     * @throws NullPointerException if file is null
     */
    public static boolean verifyFileChecksum(File fileOne, File fileTwo) throws IOException
    {
        MD5Value fileOneChecksum = generateFileChecksum(fileOne);
        return verifyFileChecksum(fileOneChecksum, fileTwo);
    }

    /**
     * Generates a checksum for a file and compares it with the given checksum.
     * <p>
     *
     * @param fileOneChecksum the checksum of first file
     * @param fileTwo the second file to generate a checksum for
     * @return if the two files have the same checksum
     * @throws IOException if there is an issue reading the file
     * @throws NullPointerException if file is null
     */
    public static boolean verifyFileChecksum(MD5Value fileOneChecksum, File fileTwo) throws IOException
    {
        MD5Value otherChecksum = generateFileChecksum(fileTwo);
        return verifyFileChecksum(fileOneChecksum, otherChecksum);
    }

    /**
     * Compares two checksums, ignoring the case of their hex forms.
     * <p>
     *
     * @param checksumOne the first checksum
     * @param checksumTwo the second checksum
     * @return if the two checksums are the same
     */
    public static boolean verifyFileChecksum(MD5Value checksumOne, MD5Value checksumTwo)
    {
        // Hex forms are compared upper-cased so checksums differing only in hex case still match.
        String checksumOneStringUppercase = checksumOne.asHex().toUpperCase();
        String checksumTwoStringUppercase = checksumTwo.asHex().toUpperCase();
        return checksumOneStringUppercase.equals(checksumTwoStringUppercase);
    }

    /**
     * Zips up the given directory or file into a file of the same name with ".zip" appended.
     * <p>
     *
     * @param sFile - Either a Directory or File
     * @throws IOException if there is an issue reading the file
     */
    public static File zip(File sFile) throws IOException
    {
        return zip(new File[] { sFile }, ImpersonationAwareFileFactory.createFileObject(sFile.getAbsolutePath() + ".zip"), null, null);
    }


    /**
     * Zips up the given directory or file into a file of the same name with ".zip" appended.
     * <p>
     *
     * @param sFile - Either a Directory or File
     * @param callback - An interface callback for compression events
     * @throws IOException if there is an issue reading the file
     */
    public static File zip(File sFile, IZipCallBack callback) throws IOException
    {
        return zip(sFile, ImpersonationAwareFileFactory.createFileObject(sFile.getAbsolutePath() + ".zip"), callback);
    }

    /**
     * Zips up the given directory or file.
     * <p>
     *
     * @param sFile - The directory or file to be zipped
     * @param archiveName - Name of the Zip File
     * @param callback - An interface callback for compression events
     * @throws IOException if there is an issue reading the file
     */
    public static File zip(File sFile, File archiveName, IZipCallBack callback) throws IOException
    {
        return zip(new File[] { sFile }, archiveName, null, callback);
    }

    /**
     * Zips up the given directory or file.
     * <p>
     *
     * @param sFile - The directory or file to be zipped
     * @param archiveName - Name of the Zip File
     * @throws IOException if there is an issue reading the file
     */
    public static File zip(File sFile, File archiveName) throws IOException
    {
        return zip(new File[] { sFile }, archiveName, null, null);
    }


    /**
     * Zips up the given list of directories or files.
     * <p>
     *
     * @param sFiles - The directories or files to be zipped
     * @param archiveName - Name of the Zip File
     * @throws IOException if there is an issue reading the file
     */
    public static File zip(File[] sFiles, File archiveName) throws IOException
    {
        return zip(sFiles, archiveName, null, null);
    }


    /**
     * Zips up the given list of directories or files.
     * <p>
     *
     * @param sFiles - The directories or files to be zipped
     * @param archiveName - Name of the Zip File
     * @param filter - Selects the children of directories to include
     * @param callback - fileStarted is called with the file being compressed
     * @throws IOException if there is an issue reading the file
     */
    public static File zip(File[] sFiles, File archiveName, FileFilter filter, IZipCallBack callback) throws IOException
    {
        // The archive file is created or truncated before any entry is written; closing the stream
        // at the end of the try writes the archive's central directory.
        try (C42ZipOutputStream zos = new C42ZipOutputStream(new BufferedOutputStream(ImpersonationAwareFileFactory.createFileOutputStream(archiveName)), callback))
        {
            // Every entry in this archive is compressed with DEFLATE.
            zos.setMethod(ZipOutputStream.DEFLATED);
            for (File sFile : sFiles)
            {
                zip(zos, sFile, null, filter, callback);
            }
        }

        return archiveName;
    }


    /**
     * Zips up the given directory or file on the given zip output stream.
     * <p>
     *
     * @param zos - The zip output stream to write the data to, mustn't be null.
     * @param sFile - Either a Directory or File. Mustn't be null.
     * @param parentName - If this is a recursive call, this is the name parent directory of {@code sFile} in the zip
     * archive. This param may be null when the file is not to be put inside a directory in the zip archive.
     * @param filter - Selects the children of directories to include
     * @param callback notified when each file is started, may be null
     * @throws IOException If there is an issue reading the file or writing to the zip output stream.
     */
    private static void zip(ZipOutputStream zos, File sFile, String parentName, FileFilter filter, IZipCallBack callback) throws IOException
    {
        // Top-level items (parentName null) get no prefix; children get "parent/", so zipping dir
        // "a" holding "b/c.txt" gives the entry "a/b/c.txt".
        String adjustedParentName = (parentName != null) ? parentName + SEP : EMPTY;
        sFile = ImpersonationAwareFileFactory.ensureFileObject( sFile );
        zipFile(zos, sFile, adjustedParentName);

        // The callback runs after this item's own entry has been written and before any of its
        // children.
        if (callback != null)
        {
            callback.fileStarted(sFile);
        }

        if (sFile.isDirectory())
        {
            log.trace("DIRECTORY; file={}", sFile.getAbsolutePath());
            File[] children = sFile.listFiles(filter);

            // listFiles returns null when the directory cannot be listed, and requireNonNull turns
            // that into a NullPointerException that ends the whole zip; the filter applies only to
            // children, never to the top-level items in sFiles.
            for (File child : Objects.requireNonNull(children))
            {
                zip(zos, child, adjustedParentName + sFile.getName(), filter, callback);
            }
        }
        else
        {
            log.trace("GOOD FILE; file={}", sFile.getAbsolutePath());
        }
    }

    /**
     * This method will write the given file to the given zip output stream. Empty directories get an entry of their
     * own.
     * <p>
     *
     * @param zos - The zip output stream to write the data to, mustn't be null.
     * @param file - The file to zip and write to the zip output stream.
     * @param parentName the parent directory to store the file under, of the form <code>some/dir/</code> or empty
     * @throws IOException If there is an issue writing to the zip output stream.
     */
    private static void zipFile(ZipOutputStream zos, File file, String parentName) throws IOException
    {
        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        try
        {
            if (file.isDirectory())
            {
                // Emptiness is judged on the unfiltered listing, so a directory whose children are
                // all rejected by the filter gets no entry of its own.
                File[] files = file.listFiles();
                if (files == null || files.length == 0)
                {
                    // Only empty or unlistable directories get an entry of their own, named with a
                    // trailing "/"; a non-empty directory exists in the archive only as the prefix
                    // of its files' entries.
                    ZipEntry entry = new ZipEntry(parentName + file.getName() + ZIP_DIR_TERMINATOR);
                    entry.setMethod(ZipOutputStream.DEFLATED);
                    zos.putNextEntry(entry);
                }
            }
            else
            {
                String entryFilePath;
                if (!StringUtils.isEmpty(parentName))
                {
                    while (parentName.startsWith(ZIP_DIR_TERMINATOR))
                    {
                        // strip beginning directory terminator:
                        log.debug("Stripping zip directory terminator from beginning of parent path ({})", parentName);
                        parentName = parentName.substring(1);
                    }
                    while (parentName.endsWith(ZIP_DIR_TERMINATOR + ZIP_DIR_TERMINATOR))
                    {
                        // strip extra ending directory terminator:
                        log.debug("Stripping extra zip directory terminator from end of parent path ({})", parentName);
                        parentName = parentName.substring(0, parentName.length() - 1);
                    }
                    // Entry names always use "/" as separator, so "a/b" + "c.txt" becomes
                    // "a/b/c.txt".
                    if (!parentName.endsWith(ZIP_DIR_TERMINATOR))
                    {
                        parentName += ZIP_DIR_TERMINATOR;
                    }
                    entryFilePath = parentName + file.getName();
                }
                else
                {
                    entryFilePath = file.getName();
                }

                ZipEntry entry = new ZipEntry(entryFilePath);
                entry.setMethod(ZipOutputStream.DEFLATED);
                // The size comes from file.length() before the content is read, so it is the
                // length at that moment.
                entry.setSize(file.length());

                CRC32 crc = new CRC32();
                // Compute CRC for smaller files that can fit into memory
                if (file.length() < MAX_SINGLE_PASS_SIZE)
                {
                    byte[] byteArray = readBytes(file.getAbsolutePath());
                    int byteArraySize = byteArray.length;
                    crc.update(byteArray, 0, byteArraySize);
                    entry.setCrc(crc.getValue());

                    zos.putNextEntry(entry);
                    zos.write(byteArray, 0, byteArraySize);
                }
                else
                // Compute CRC with streams for larger files
                {
                    BufferedInputStream fis = new BufferedInputStream(ImpersonationAwareFileFactory.createFileInputStream(file));
                    byte[] byteArray = new byte[2048];
                    try
                    {
                        int bytesRead = fis.read(byteArray);
                        while (bytesRead >= 0)
                        {
                            crc.update(byteArray, 0, bytesRead);
                            bytesRead = fis.read(byteArray);
                        }

                        // CRC is computed, so add it to the ZipEntry
                        entry.setCrc(crc.getValue());

                        // Start the Zip entry
                        zos.putNextEntry(entry);

                        // Reopen the file to write its contents
                        fis.close();
                        // The first stream is at end of file after the CRC pass, so a new stream
                        // is opened to read the content again from the start.
                        fis = new BufferedInputStream(ImpersonationAwareFileFactory.createFileInputStream(file));
                        bytesRead = fis.read(byteArray);
                        while (bytesRead >= 0)
                        {
                            zos.write(byteArray, 0, bytesRead);
                            bytesRead = fis.read(byteArray);
                        }
                    }
                    finally
                    {
                        fis.close();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // File/directory may not be readable, but should still be added to the Zip file
            ZipEntry entry = new ZipEntry(parentName + file.getName());
            entry.setMethod(ZipOutputStream.DEFLATED);
            entry.setSize(file.length());
            zos.putNextEntry(entry);
        }
        finally
        {
            if (zos != null)
            {
                // closeEntry runs on every path, including after the fallback entry in the catch.
                zos.closeEntry();
            }
        }
    }


    /**
     * Unzips the given {@code inputFile} in the destination directory given by {@code outputDir}. If the {@code
     * outputDir} is not empty, the unzipped files will be added to the directory, overwriting files with the same name.
     * <p>
     *
     * @param inputFile ZIP file to be unzipped.
     * @param outputDir destination for the unzipped files.
     * @throws IOException if the inputFile doesn't exist, is not a ZIP file, or if the outputDir doesn't exist or is
     * not writable. Files extracted before the failure are left in place.
     */
    public static void unzip(File inputFile, File outputDir) throws IOException
    {
        outputDir = ImpersonationAwareFileFactory.ensureFileObject( outputDir );
        // The output directory is checked before the archive is opened, so a bad outputDir fails
        // without reading the input.
        if (!outputDir.isDirectory() || !outputDir.canWrite())
            throw new IOException("Output directory for unzip() does not exist or is not writable; outputDir=" +
                    outputDir);

        try (ZipInputStream zis =
            new ZipInputStream(new BufferedInputStream(ImpersonationAwareFileFactory.createFileInputStream(inputFile))))
        {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                // Each entry name goes through getDescendentPath before anything is created for
                // it.
                File outputFile = getDescendentPath(outputDir, entry.getName());

                if (!ensurePath(outputFile))
                    throw new IOException(
                            "Unable to create parent directories while extracting ZIP file; outputFile=" + outputFile);

                if (entry.isDirectory())
                {
                    // A directory that already exists is merged into.
                    if (!outputFile.mkdir() && !outputFile.isDirectory())
                        throw new IOException("Unable to create directory while extracting ZIP file; outputFile=" +
                                outputFile);
                }
                else
                {
                    // copy file;

                    final int BUFFER_SIZE = 2048;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    try (OutputStream out = new BufferedOutputStream(ImpersonationAwareFileFactory.createFileOutputStream(outputFile), buffer.length))
                    {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own data.
                        while ((count = zis.read(buffer, 0, buffer.length)) != -1)
                        {
                            out.write(buffer, 0, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get a path that is guaranteed to be underneath the given directory, given a relative path the calling module
     * wants to use.
     * <p>
     *
     * @param dir the path of the directory we need to be descendant of
     * @param relativePath the supplied relative path we need to create
     * @return a File for the relative path under the given directory
     * @throws PathTraversalException if the path contains elements that could traverse up the directory hierarchy
     */
    public static File getDescendentPath(File dir, String relativePath) throws PathTraversalException
    {
        // On Windows both "/" and "\" split components, so "a\..\b" is caught too; elsewhere only
        // "/" splits, since a backslash is a legal name character there.
        String separatorRegex = SystemProperties.isOs(Os.Windows) ? "[/\\\\]" : SEP;

        String[] components = relativePath.split(separatorRegex);
        // A component of ".." throws PathTraversalException, an IOException, which ends unzip;
        // entries extracted before it stay on disk.
        if (LangUtils.in("..", components))
        {
            throw new PathTraversalException(dir, relativePath);
        }
        return ImpersonationAwareFileFactory.createFileObject(dir, relativePath);
    }

    /**
     * Indicates that a relative path would leave its directory.
     */
    public static class PathTraversalException extends IOException
    {
        private static final long serialVersionUID = 1L;

        public PathTraversalException(File dir, String relativePath)
        {
            super("Path traversal detected! directory=" + dir + ", relativePath=" + relativePath);
        }
    }

    /**
     * Gzip inputFile to outputFile. By design this takes local files, not streams, and deals with a single input file
     * and a single output file.
     * <p>
     *
     * @param inputFile the input file
     * @param outputFile the output file
     * @throws CompressionIOException if an io exception occurs during the operation
     */
    public static void gzip(File inputFile, File outputFile) throws CompressionIOException
    {
        gzip(inputFile, outputFile, null);
    }

    /**
     * Gzip inputFile to outputFile. By design this takes local files, not streams, and deals with a single input file
     * and a single output file.
     * <p>
     *
     * @param inputFile the input file
     * @param outputFile the output file
     * @param control checked periodically during the transfer, may be null
     * @throws CompressionIOException if an io exception occurs during the operation
     */
    public static void gzip(File inputFile, File outputFile, Control control) throws CompressionIOException
    {
        try
        {
            try (final InputStream in = ImpersonationAwareFileFactory.createFileInputStream(inputFile);
                final GZIPOutputStream out = new GZIPOutputStream(ImpersonationAwareFileFactory.createFileOutputStream(outputFile), 16 * 1024))
            {

                transfer(in, out, control);
            }
        }
        catch (IOException e)
        {
            throw new CompressionIOException("IOException in gzip", e);
        }
    }

    /**
     * Gunzip inputFile to outputFile.
     * <p>
     * By design this takes local files, not streams, and deals with a single input file and a single output file.
     *
     * @param inputFile input gunzip file
     * @param outputFile the extracted file
     * @throws CompressionIOException if an io exception occurs during the operation
     */
    public static void gunzip(File inputFile, File outputFile) throws CompressionIOException
    {
        gunzip(inputFile, outputFile, null);
    }

    /**
     * Gunzip inputFile to outputFile. By design this takes local files, not streams, and deals with a single input
     * file and a single output file.
     * <p>
     *
     * @param inputFile input gunzip file
     * @param outputFile the extracted file
     * @param control checked periodically during the transfer, may be null
     * @throws CompressionIOException if an io exception occurs during the operation
     */
    public static void gunzip(File inputFile, File outputFile, Control control) throws CompressionIOException
    {

        try
        {
            try (final InputStream in = new GZIPInputStream(ImpersonationAwareFileFactory.createFileInputStream(inputFile), 16 * 1024);
                final OutputStream out = ImpersonationAwareFileFactory.createFileOutputStream(outputFile))
            {
                transfer(in, out, control);
            }
        }
        catch (IOException e)
        {
            throw new CompressionIOException("IOException in gunzip", e);
        }

    }

    private static void transfer(InputStream in, OutputStream out, Control control) throws IOException
    {

        byte[] buf = new byte[8192];
        int total = 0;
        // control.check() runs about every 512 KiB (524288 bytes); with 8192-byte reads the first
        // check comes after 65 reads (532480 bytes), the next once total passes 1056768.
        int checkSize = 512 * 1024; /* 512k */
        int controlCheck = checkSize;
        int len;
        // The loop ends on -1 and also on a read of 0 bytes.
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
            // The running total is only kept when there is a control to check.
            if (control != null)
            {
                total += len;
                if (total > controlCheck)
                {
                    controlCheck = total + checkSize;
                    control.check();
                }
            }
        }

    }

    /**
     * This inserts a string in a path, right before the file extension.
     * <p>
     *
     * @param path this can be a path that is windows or unix, just make sure the separators are correct.
     * @param suffix the string to insert
     * @return the new path
     */
    public static String inject(String path, String suffix)
    {
        // "dir/report.txt" with "_v2" gives "dir/report_v2.txt", "a.tar.gz" gives "a.tar_v2.gz",
        // and a name ending in "." loses the dot: "a." gives "a_v2".
        String base = FilenameUtils.removeExtension(path) + suffix;
        String extension = FilenameUtils.getExtension(path);
        return base + (StringUtils.isNotBlank(extension) ? ('.' + extension) : "");
    }


    /**
     * Prepends a prefix to the file name of the path, like adding "deleted_". The actual file is not touched.
     * <p>
     *
     * @param path the file whose name gets the prefix
     * @param prefix a prefix that should be prepended to the file name
     * @return a new path with the prefix, without touching the actual file
     */
    public static String prepend(File path, String prefix)
    {
        path = ImpersonationAwareFileFactory.ensureFileObject( path );

        String parent = path.getParent();
        // The prefix is joined with "/" whatever the platform, while the parent keeps its own
        // separators.
        return (parent != null ? (parent + SEP + prefix) : (prefix)) + path.getName();
    }

    /**
     * This is like {@link FileUtility#writeBytesDurable(String, ByteBuffer)} except that we verify that the bytes have
     * been written correctly and explicitly throw an exception if we are unable to write the bytes successfully (given 3
     * tries that is).
     * <p>
     *
     * @param pathname where the file will eventually be
     * @param bytesToWrite bytes that we'd like to persist
     * @throws IOException any errors that happen during the write
     */
    public static void writeBytesParanoid(String pathname, byte[] bytesToWrite) throws IOException
    {
        // A pathname without a value returns without writing and without an exception.
        if (!LangUtils.hasValue(pathname))
        {
            return;
        }
        int attempts = 3;
        int delayBetweenAttempts = 1000;
        try
        {
            boolean success = false;

            for (int i = 0; i < attempts; i++)
            {

                // Each attempt wraps the array again because writing advances the buffer position;
                // a reused buffer would have nothing left to write.
                int bytesWritten = FileUtility.writeBytesDurable(pathname, ByteBuffer.wrap(bytesToWrite));
                if (bytesWritten == bytesToWrite.length)
                {

                    byte[] bytes = readBytes(pathname);
                    if (ByteArray.equals(bytesToWrite, bytes))
                    {
                        success = true;
                        break;
                    }
                    else
                    {
                        log.warn("Unable to write bytes, verify mismatch. file={}", pathname);
                    }
                }
                else
                {
                    log.warn("Unable to write bytes, not all bytes written. file={}", pathname);
                }

                // Every failed attempt sleeps one second, including the last, so three failures
                // take about three seconds before the exception.
                Thread.sleep(delayBetweenAttempts);

            }

            if (!success)
            {
                throw new IOException(
                        "Unable to write bytes, failed after " + attempts + " attempts. file=" + pathname);
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt during the wait ends the retries and is reported as an IOException.
            throw new IOException("Unable to write bytes, interrupted during retry. file=" + pathname);
        }
    }

    /**
     * Writes the bytes to the file, creating its parent directories first if needed.
     * <p>
     *
     * @param pathname the path of the file to write
     * @param bytesToWrite the bytes to write
     * @return the number of bytes written
     * @throws IOException if the file cannot be written
     */
    public static int writeBytes(String pathname, byte[] bytesToWrite) throws IOException
    {
        return writeBytes(pathname, ByteBuffer.wrap(bytesToWrite), false);
    }

    /**
     * Writes the bytes to the file, creating its parent directories first if needed.
     * <p>
     *
     * @param pathname the path of the file to write
     * @param bytesToWrite the bytes to write
     * @return the number of bytes written
     * @throws IOException if the file cannot be written
     */
    public static int writeBytes(String pathname, ByteBuffer bytesToWrite) throws IOException
    {
        return writeBytes(pathname, bytesToWrite, false);
    }


    /**
     * Like {@link FileUtility#writeBytes(String, byte[])} except that the written content is forced to the storage
     * device.
     * <p>
     *
     * @param pathname the path of the file to write
     * @param bytesToWrite the bytes to write
     * @return the number of bytes written
     * @throws IOException if the file cannot be written
     */
    public static int writeBytesDurable(String pathname, byte[] bytesToWrite) throws IOException
    {
        return writeBytes(pathname,ByteBuffer.wrap(bytesToWrite), true);
    }

    /**
     * Like {@link FileUtility#writeBytes(String, ByteBuffer)} except that the written content is forced to the storage
     * device.
     * <p>
     *
     * @param pathname the path of the file to write
     * @param bytesToWrite the bytes to write
     * @return the number of bytes written
     * @throws IOException if the file cannot be written
     */
    public static int writeBytesDurable(String pathname, ByteBuffer bytesToWrite) throws IOException
    {
        return writeBytes(pathname, bytesToWrite, true);
    }
    


    private static int writeBytes(String pathname, ByteBuffer bytesToWrite, boolean force) throws IOException
    {
        FileUtility.ensurePath(pathname);
        FileOutputStream fos = ImpersonationAwareFileFactory.createFileOutputStream(pathname);
        FileChannel fc = fos.getChannel();
        int totalBytesWritten = 0;
        try
        {
            int bytesWritten;
            do
            {
                // The loop ends when the buffer is drained or a write makes no progress, so the
                // count returned can be less than what remained.
                bytesWritten = fc.write(bytesToWrite);
                totalBytesWritten += bytesWritten;
            }
            while( bytesToWrite.hasRemaining() && bytesWritten > 0);

            return totalBytesWritten;
        }
        finally
        {
            if (force)
            {
                // force(true) runs in finally, even after a failed write, and also flushes file
                // metadata to the device.
                fc.force(true);
            }
            IOUtil.close(fc);
            IOUtil.close(fos);
        }
        
    }

    /**
     * This method reads a given file's contents from disk into a byte array.
     * <p>
     *
     * @param pathname A path to a file on disk.
     * @return the contents of the file given
     * @throws IOException if the file can't be opened and read for whatever reason
     */
    public static byte[] readBytes(String pathname) throws IOException
    {
        FileInputStream fis = ImpersonationAwareFileFactory.createFileInputStream(pathname);
        FileChannel chan = fis.getChannel();
        try
        {
            // The whole file is read into one buffer sized from the channel at open time.
            int len = (int)chan.size();
            ByteBuffer buf = ByteBuffer.allocate(len);
            chan.read(buf);
            return buf.array();
        }
        finally
        {
            IOUtil.close(chan);
            IOUtil.close(fis);
        }
    }


    /**
     * Reads the content of the specified text file. Every line is terminated with a newline character.
     *
     * @param pathname the path of the file to read
     * @return a String containing the file's contents
     * @throws IOException if an error occurs while reading a file.
     */
    public static String readTextFile(String pathname) throws IOException
    {
        File f = ImpersonationAwareFileFactory.createFileObject(pathname);

        StringBuilder builder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(f)))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // Every line, including the last, ends with "\n", so "\r\n" endings come back as
                // "\n" and an empty file gives "".
                builder.append(line).append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * @param c Character to check.
     * @param os {@link Os} to use
     * @return True if the given character doesn't break any validity rules for the identified operating system about
     * okay in a filename.
     */
    public static boolean isValidFilenameCharacter(char c, Os os)
    {
        if (Os.Windows.equals(os))
        {
            // Characters below U+0020 are rejected on every OS; Windows rejects a further set of
            // reserved characters.
            return c > '\u001f'
            /* Windows has some additional reserved characters */
            && c != 0x3C && c != 0x3E && c != 0x22 && c != SEP_CHAR && c != WIN_SEP_CHAR && c != 0x7C && c != COLON_CHAR && c != 0x2A
                    && c != 0x3F;
        }
        else
        // Mac OS and Linux (and others)
        {
            return c > '\u001f' && c != SEP_CHAR;
        }
    }

    /**
     * Logs information about the given file. Useful because Java doesn't give a single method to get all the
     * idiosyncrasies of a given {@code File} object.
     * <p>
     *
     * @param file the file to log info about
     */
    public static void log(File file)
    {
        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        try
        {
            log.info("{}", file);

            String EQUAL = "=";
            log.info("+ length{}", EQUAL + file.length());
            log.info("+ isAbsolute{}", EQUAL + file.isAbsolute());
            log.info("+ isDirectory{}", EQUAL + isDirectory(file));
            log.info("+ isFile{}", EQUAL + file.isFile());
            log.info("+ isHidden{}", EQUAL + file.isHidden());

            log.info("+ getParent{}", EQUAL + file.getParent());
            log.info("+ getName{}", EQUAL + file.getName());
            log.info("+ getPath{}", EQUAL + file.getPath());
            log.info("+ getAbsolutePath{}", EQUAL + file.getAbsolutePath());
            File absFile = file.getAbsoluteFile();
            log.info("+ absFile{}", EQUAL + absFile);
            log.info("+ absFile{}", EQUAL + absFile.getAbsoluteFile());
            log.info("+ getCanonicalPath{}", EQUAL + file.getCanonicalPath());
            log.info("+ getSafePath{}", EQUAL + getSafePath(file));
            log.info("+ nonAbsolute{}", EQUAL + FileUtility.nonAbsolute(file.getPath()));
            log.info("+ nonAbsolute safePath{}", EQUAL + FileUtility.nonAbsolute(FileUtility.getSafePath(file)));
            // A getCanonicalPath failure skips the remaining lines and is logged as a warning.
            File[] files = file.listFiles();
            log.info("+ files{}", EQUAL + (files != null ? "" + Arrays.asList(files) : ""));

        }
        catch (IOException e)
        {
            log.warn("Problem logging file info {}", e.toString(), e);
        }

    }


    /**
     * Retrieves the volume name from the specified path, using the following rules:
     * <ul>
     * <li>Null or empty names will result in null returned.</li>
     * <li>Paths starting with two forward slashes indicate a server volume; its name is returned.</li>
     * <li>Paths starting with a forward slash indicate a Unix volume. For performance reasons, no checks are performed
     * to verify the path is an actual unix volume.</li>
     * <li>Paths with a 2nd character of ':' indicate a Windows volume.</li>
     * <li>If none of the above matches, "/" will be returned and a warning will be logged.</li>
     * </ul>
     * <p>
     *
     * @param name name of the volume
     * @return String representing the volume name, or null for a null or empty name.
     */
    public static String getVolumeName(String name)
    {
        name = fixSeparators(name);

        if (!LangUtils.hasValue(name))
        {
            // no name specified, so no need to proceed:
            return null;
        }

        if (name.startsWith(DRIVE))
        {
            // Windows UNC or Mac server volume:
            if (name.length() > DRIVE.length())
            {
                // "//server/share/x" and "//server" both give "server"; "//" alone matches no
                // branch and falls through to the warning and "/".
                int index = name.indexOf(SEP_CHAR, DRIVE.length());
                // The index test keeps "///x" from yielding an empty name; it gives "/x" instead.
                if (index > DRIVE.length())
                {
                    return name.substring(DRIVE.length(), index);
                }
                else
                {
                    return name.substring(DRIVE.length());
                }
            }

        }
        else if (name.startsWith(SEP))
        {
            // Mac volume or filesystem root:
            String volName = getMacVolumeName(name);
            // Examples: "/Volumes/Data/x" gives "Data", "/home/x" gives "/", and "C:/x" gives "C".
            if (volName == null)
            {
                // If a name can't be pulled out of it, then we know its at the filesystem root
                volName = SEP;
            }
            return volName;

        }
        else if (name.length() >= 2 && name.charAt(1) == COLON_CHAR)
        {
            // Windows attached volume:
            char volName = name.charAt(0);
            return "" + volName;
        }

        log.warn("Unable to determine volume name, maybe its not a fully qualified path. path={}", name);

        return SEP;
    }

    /**
     * Attempts to pull out the mac volume name from the supplied name. Null is returned if no volume could be parsed
     * from the specified name.
     * <p>
     *
     * @param name from which to derive the mac volume
     * @return macVolumeName
     */
    public static String getMacVolumeName(String name)
    {
        if (name.startsWith(VOLUMES))
        {
            // Boot drive and links to mac volumes:
            int endIndex = name.indexOf(SEP_CHAR, VOLUMES.length());
            // "/Volumes/Data/x" and "/Volumes/Data" both give "Data"; "/Volumes/" alone gives
            // null.
            if (endIndex > VOLUMES.length())
            {
                return name.substring(VOLUMES.length(), endIndex);
            }
            else if (name.length() > VOLUMES.length())
            {
                return name.substring(VOLUMES.length());
            }
        }

        return null;
    }

    public static String getMacRootVolumeName()
    {
        if( SystemProperties.isOs( Os.Macintosh ) )
        {
            // The boot volume is the entry under /Volumes whose canonical path is "/"; null is
            // returned off a Mac or when no entry matches.
            File[] volumes = ImpersonationAwareFileFactory.createFileObject(VOLUMES).listFiles(pathname -> {
                return pathname.isDirectory() && pathname.exists() && !pathname.isHidden();
            });
            // If /Volumes cannot be listed, listFiles returns null and this throws
            // NullPointerException.
            for (File f : Objects.requireNonNull(volumes))
            {
                try
                {
                    if( f.getCanonicalPath().equals( SEP ) )
                    {
                        return f.getName();
                    }
                }
                catch( IOException e )
                {
                    log.warn("{}", e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Determine if the safe path is
     * <ul>
     * <li>'/' in linux and macintosh or</li>
     * <li>a drive on a windows box. This is identified by a drive at the beginning ('c:' or 'c:/')</li>
     * <li><b>or</b> if the safe path is a volume on Mac ('/Volumes/[A-z]')</li>
     * </ul>
     * <p>
     *
     * @param safePath the safe path to check
     * @return Is the safe path a mac volume or a windows drive. Any other mac filesystem path is not a volume.
     */
    public static boolean isSafePathAVolume(String safePath)
    {
        // True for "/", for two- or three-character drive forms "C:", "C:/" and "C:x", and for
        // "/Volumes/Name" with or without a trailing "/"; "/Volumes/Name/x" and "/Volumes/" are
        // false. Separators must already be fixed.
        if (safePath.equals(SEP))
        {
            return true;
        }
        else if (safePath.length() <= 3 && safePath.length() > 1 && safePath.charAt(1) == COLON_CHAR)
        {
            return true;
        }
        else if (safePath.startsWith(VOLUMES) && safePath.length() > VOLUMES.length())
        {
            int sepInd = safePath.indexOf(SEP_CHAR, VOLUMES.length());
            return sepInd == -1 || sepInd == (safePath.length() - 1);
        }

        return false;
    }

    /**
     * determine if the path is a "bundle." Apple defines a bundle as a directory with some internal format that
     * represents a virtual file holding multiple resources. Only directory paths ending in a separator match.
     * <p>
     *
     * @param path to the file
     * @return true on a Mac if the path ends with a known bundle extension
     */
    public static boolean isBundle(String path)
    {
        if (SystemProperties.isOs(Os.Macintosh))
        {
            for (String ext : MAC_BUNDLE_EXTENSIONS)
            {
                // Only paths ending in the extension plus "/" match, compared in lower case:
                // "/x/Foo.app/" is a bundle, "/x/Foo.app" is not.
                if (path.toLowerCase().endsWith((ext + SEP).toLowerCase()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determine if the safePath is a windows absolute path, like 'c:/' or 'c:\'.
     * <p>
     *
     * @param safePath to the file
     * @return is this file a true windows absolute path
     */
    public static boolean isWindowsAbsolutePath(String safePath)
    {
        // The drive character itself is not checked, so any character before ":\" or ":/" matches.
        return safePath.length() >= 3 && safePath.charAt(1) == COLON_CHAR &&
                ((safePath.charAt(2) == WIN_SEP_CHAR) || (safePath.charAt(2) == SEP_CHAR));
    }

    /**
     * Determine if the safePath is a true windows <strong>root</strong> like 'c:/'.
     * <p>
     *
     * @param safePath to the file
     * @return is this file a true windows drive, but don't consider 'c:' or 'c:x' to be a windows drive
     */
    public static boolean isWindowsRoot(String safePath)
    {
        // Exactly three characters with a forward slash: "c:/" matches, "c:\" and "c:/x" do not.
        return safePath.length() == 3 && safePath.charAt(1) == COLON_CHAR && safePath.charAt(2) == SEP_CHAR;
    }


    /**
     * This method calculates the disk usage of the given directory or file by calculating the sum of the file sizes of
     * each file under that directory (or the file itself if it is not a directory).
     * <p>
     *
     * @param file directory or file for which we want to determine the disk usage.
     * @return the disk usage in bytes.
     */
    public static long calcDiskUsage(File file)
    {
        if (file == null)
        {
            return 0;
        }

        long byteCount = 0;

        file = ImpersonationAwareFileFactory.ensureFileObject( file );
        if (file.exists())
        {
            // Sums file lengths, not allocated blocks; items that are neither file nor directory
            // add 0, and a null or missing file gives 0.
            if (file.isFile())
            {
                // a file -- gets the bytes in the file
                byteCount = file.length();
            }
            else if (file.isDirectory())
            {
                // a directory -- gets the sum of all bytes in all the files/directories under this directory.
                String[] contents = file.list();
                if (contents != null)
                {
                    for (String element : contents)
                    {
                        byteCount += calcDiskUsage(ImpersonationAwareFileFactory.createFileObject( file, element ));
                    }
                }
            }
        }

        return byteCount;
    }


    /**
     * Go through the files recursively logging their info.
     * <p>
     *
     * @param file the file or directory
     */
    public static void logFiles(File file)
    {
        // collects the totals across the recursion
        LogStats stats = new LogStats();

        logFiles(file, stats);

        // numOther counts items that are neither file nor directory and is shown only when
        // non-zero.
        log.info("{}: numDirs={}, numFiles={}, numBytes={}{}", file, stats.numDirs, stats.numFiles, stats.numBytes,
                stats.numOther > 0 ? ", numOther=" + stats.numOther : "");

    }


    /**
     * Go through the files recursively logging their info.
     * <p>
     *
     * @param file the file or directory
     * @param stats the totals to update
     */
    private static void logFiles(File file, LogStats stats)
    {
        if (file == null)
            return;
        file = ImpersonationAwareFileFactory.ensureFileObject( file );

        if (file.exists())
        {
            if (file.isFile())
            {
                long len = file.length();
                stats.numFiles++;
                stats.numBytes += len;
                log.info("{} {} {} ", len, new Date(file.lastModified()), file.getAbsolutePath());
            }
            else if (file.isDirectory())
            {
                stats.numDirs++;
                File[] children = file.listFiles();
                if (children != null)
                {
                    for (File child : children)
                    {
                        logFiles(child, stats);
                    }
                }
            }
            else
            {
                stats.numOther++;
            }
        }
    }


    /** Totals collected by logFiles. */
    private static final class LogStats
    {
        int numFiles;
        int numDirs;
        int numOther;
        long numBytes;
    }

    /**
     * If your given file name has an extension(text after final '.' and before final separator), then it is returned
     * with a '.', if not the file is returned without a '.'. The returned file will have a '_' and an increasing
     * sequential number added so that the returned file does not already exist (or is null, if the input is null).
     * <p>
     *
     * @param file A file with or without a '.'
     * @return A file with an added sequence number or null if the input was null
     */
    public static File getNextFile(File file)
    {
        File newFile = null;
        if (file != null)
        {
            file = ImpersonationAwareFileFactory.ensureFileObject( file );

            String basename;
            String extension;
            File parent = file.getParentFile();
            String parentPath = parent != null ? parent.getAbsolutePath() : EMPTY;
            String filename = file.getName();
            basename = filename;
            extension = EMPTY;
            int index = filename.lastIndexOf(FileUtility.DOT);
            // index > 0 leaves leading-dot names without an extension, so ".profile" gives
            // ".profile_1" and "a.tar.gz" gives "a.tar_1.gz".
            if (index > 0)
            {
                basename = filename.substring(0, index);
                extension = FileUtility.DOT + filename.substring(index + 1);
            }
            // getNextSequence splits the name the same way; the two must stay in agreement or the
            // number would be checked against a different name.
            Integer nextSequence = getNextSequence(file);

            newFile = ImpersonationAwareFileFactory.createFileObject(parentPath + File.separator + basename + "_" + nextSequence +
                    extension);
        }
        return newFile;
    }

    /**
     * @param file The file to check.
     * @return The next valid sequence number, or null for a null file.
     */
    public static Integer getNextSequence(File file)
    {
        Integer nextSequence = null;
        if (file != null)
        {
            file = ImpersonationAwareFileFactory.ensureFileObject( file );

            int counter = 0;
            String parentPath;
            String basename;
            String extension;
            File parent = file.getParentFile();
            parentPath = parent != null ? parent.getAbsolutePath() : EMPTY;
            String filename = file.getName();
            basename = filename;
            extension = EMPTY;
            int index = filename.lastIndexOf(FileUtility.DOT);
            if (index > 0)
            {
                basename = filename.substring(0, index);
                extension = FileUtility.DOT + filename.substring(index + 1);
            }
            String separator = File.separator;

            // Numbering starts at 1 and takes the first name not on disk at the time of the check;
            // whether the original file exists is not considered.
            File newFile = ImpersonationAwareFileFactory.createFileObject(parentPath + separator + basename + "_" + ++counter + extension);

            while (newFile.exists())
            {
                separator = File.separator;

                newFile = ImpersonationAwareFileFactory.createFileObject(parentPath + separator + basename + "_" + ++counter + extension);
            }
            nextSequence = counter;
        }
        return nextSequence;
    }


    /**
     * Compare two paths for equality by converting them to Files and using File.equals()
     * <p>
     *
     * @param pathA the first path
     * @param pathB the second path
     * @return are the path equal?
     */
    public static boolean equals(String pathA, String pathB)
    {
        // File.equals compares path strings without resolving them; on Windows the comparison
        // ignores case.
        return ImpersonationAwareFileFactory.createFileObject(pathA).equals( ImpersonationAwareFileFactory.createFileObject(pathB) );
    }


    /**
     * Compare two paths by converting them to Files and using File.compareTo()
     * <p>
     *
     * @param pathA the first path
     * @param pathB the second path
     * @return comparison value: &lt;0 if a is lower, >0 if a is greater, or 0 if they are equal
     */
    public static int compareTo(String pathA, String pathB)
    {
        return ImpersonationAwareFileFactory.createFileObject(pathA).compareTo( ImpersonationAwareFileFactory.createFileObject(pathB) );
    }


    /**
     * Given two files, determine if they are on the same physical volume. This is always true for a Mac/Unix system. For
     * Windows systems, the two files will be on the same volume if they are on the same drive.
     * <p>
     *
     * @param file1 file on the source volume
     * @param file2 file on the destination volume
     * @return whether file1 and file2 are on the same volume
     * @throws IOException if error occurs in getCanonicalPath
     */
    public static boolean isSameVolume(File file1, File file2) throws IOException
    {
        boolean sameVolume = true;
        if (SystemProperties.isOs(Os.Windows))
        {
            // windows: compare the drive letters of the canonical paths
            char srcDrive = ImpersonationAwareFileFactory.ensureFileObject( file1 ).getCanonicalPath().charAt(0);
            char dstDrive = ImpersonationAwareFileFactory.ensureFileObject( file2 ).getCanonicalPath().charAt(0);
            if (srcDrive != dstDrive)
            {
                sameVolume = false;
            }
        }

        return sameVolume;
    }


    /**
     * Places a file named after the id, containing the id, in the folder.
     * <p>
     *
     * @param folder where we want the file to be.
     * @param id the id to write
     * @return returns true if the id file was added, false if the folder is not a directory or the file already exists.
     * @throws IOException trying to write a file to the folder.
     */
    public static boolean tagFolder(File folder, long id) throws IOException
    {
        if (!ImpersonationAwareFileFactory.ensureFileObject( folder ).isDirectory())
        {
            return false;
        }

        // Name and content are both the decimal id, e.g. 42 gives a file "42" holding "42"; an
        // existing file is left alone and false is returned.
        String idStr = "" + id;
        File idPath = ImpersonationAwareFileFactory.createFileObject( folder, idStr );
        if (idPath.exists())
        {
            return false;
        }
        try (FileOutputStream out = ImpersonationAwareFileFactory.createFileOutputStream( idPath ))
        {
            out.write(idStr.getBytes());
            out.flush();
            return true;
        }
    }


    /**
     * Simple read, write and execute permissions for the owner of a file.
     */
    public static class SimpleFilePermissions
    {

        private boolean read;
        private boolean write;
        private boolean execute;

        public SimpleFilePermissions setRead(boolean read)
        {
            this.read = read;
            return this;
        }

        public SimpleFilePermissions setWrite(boolean write)
        {
            this.write = write;
            return this;
        }

        public SimpleFilePermissions setExecute(boolean execute)
        {
            this.execute = execute;
            return this;
        }

        public boolean isRead()
        {
            return read;
        }

        public boolean isWrite()
        {
            return write;
        }

        public boolean isExecute()
        {
            return execute;
        }

        @Override
        public String toString()
        {
            return "read=" + read + ", write=" + write + ", execute=" + execute;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SimpleFilePermissions that = (SimpleFilePermissions) o;
            return read == that.read &&
                    write == that.write &&
                    execute == that.execute;
        }

        @Override
        public int hashCode()
        {

            return Objects.hash(read, write, execute);
        }
    }

    /**
     * @param pathFile path to the file in which to set permissions
     * @param permissions to be applied
     * @param fail throw if the permissions cannot be applied
     */
    public static void setFileOwnerPermissions(Path pathFile, SimpleFilePermissions permissions, boolean fail)
    {
        try
        {
            AclFileAttributeView acls = ImpersonationAwareFiles.getFileAttributeView(pathFile, AclFileAttributeView.class);
            // A non-null ACL view means the file system supports ACLs; otherwise POSIX bits are
            // used, which replace all bits, so read+write gives rw------- and group and others
            // lose all access.
            if (acls != null)
            {
                setACLFileOwnerPermissions(pathFile, acls, permissions);
            }
            else
            {
                setPosixFileOwnerPermissions(pathFile, permissions);
            }
            log.debug("Restrictive file owner permissions successfully applied to {}", pathFile);
        }
        catch (IOException e)
        {
            String msg = "Unable to apply owner file permissions to {}; {}";
            log.warn("Unable to apply owner file permissions to {}; {}", pathFile, permissions);
            // The failure is always logged; it is thrown only when fail is true, otherwise the
            // file keeps whatever permissions it had.
            if (fail)
            {
                throw new DebugRuntimeException(msg, pathFile, permissions, e);
            }
        }
    }

    /**
     * Applies the specified permissions to the owner of the file in the specified path.
     *
     * @param path path of file in which permissions will be applied to the owner.
     * @param acls representation of ACLs on the specified file
     * @param perms specification of what permissions should be applied to the user
     * @throws IOException if there is a problem applying the specified permissions
     */
    private static void setACLFileOwnerPermissions(Path path, AclFileAttributeView acls, SimpleFilePermissions perms) throws IOException
    {
        UserPrincipal fileOwner = ImpersonationAwareFiles.getOwner(path);
        List<AclEntry> aclList = acls.getAcl();
        // The loop walks a copy because entries are removed from and added to aclList while
        // iterating; aclEntry.permissions() returns a modifiable copy, which applyPermissions then
        // changes.
        for (AclEntry aclEntry : new ArrayList<AclEntry>(aclList))
        {
            // allow entries are dropped; the owner's is re-added with the requested permissions
            if (aclEntry.type() == AclEntryType.ALLOW)
            {
                aclList.remove(aclEntry);
                if (fileOwner.equals(aclEntry.principal()))
                {
                    final AclEntry.Builder builder = AclEntry.newBuilder(aclEntry);
                    builder.setPermissions(applyPermissions(aclEntry.permissions(), perms));
                    aclList.add(builder.build());
                }
            }
            else if (aclEntry.type() == AclEntryType.DENY)
            {
                if (fileOwner.equals(aclEntry.principal()))
                {
                    aclList.remove(aclEntry);
                }
            }
        }

        // nothing left, so create an entry for the owner.
        if (aclList.isEmpty())
        {
            final AclEntry.Builder builder = AclEntry.newBuilder();
            builder.setType(AclEntryType.ALLOW);
            builder.setPrincipal(fileOwner);
            builder.setPermissions(applyPermissions(new HashSet<>(), perms));

            final AclEntry newEntry = builder.build();
            aclList.add(newEntry);
        }

        acls.setAcl(aclList);
    }


    /**
     * @param perms current set of permissions on a file
     * @param permOps the permissions to grant or revoke
     * @return the updated set of permissions
     */
    private static Set<AclEntryPermission> applyPermissions(Set<AclEntryPermission> perms, FileUtility.SimpleFilePermissions permOps)
    {
        // toggle read
        if (permOps.isRead())
        {
            perms.add(AclEntryPermission.READ_DATA);
            perms.add(AclEntryPermission.READ_NAMED_ATTRS);
            perms.add(AclEntryPermission.READ_ATTRIBUTES);
        }
        else
        {
            perms.remove(AclEntryPermission.READ_DATA);
            perms.remove(AclEntryPermission.READ_NAMED_ATTRS);
            perms.remove(AclEntryPermission.READ_ATTRIBUTES);
        }

        // toggle write
        if (permOps.isWrite())
        {
            perms.add(AclEntryPermission.WRITE_DATA);
            perms.add(AclEntryPermission.WRITE_NAMED_ATTRS);
            perms.add(AclEntryPermission.WRITE_ATTRIBUTES);
            perms.add(AclEntryPermission.APPEND_DATA);
            perms.add(AclEntryPermission.DELETE);
            perms.add(AclEntryPermission.SYNCHRONIZE);
            
        }
        else
        {
            perms.remove(AclEntryPermission.WRITE_DATA);
            perms.remove(AclEntryPermission.WRITE_NAMED_ATTRS);
            perms.remove(AclEntryPermission.WRITE_ATTRIBUTES);
            perms.remove(AclEntryPermission.APPEND_DATA);
            perms.remove(AclEntryPermission.DELETE);
            perms.remove(AclEntryPermission.SYNCHRONIZE);
        }

        // toggle execute
        if (permOps.isExecute())
        {
            perms.add(AclEntryPermission.EXECUTE);
        }
        else
        {
            perms.remove(AclEntryPermission.EXECUTE);
        }
        return perms;
    }


    /**
     * Applies the specified permissions to the owner of the file in the specified path.
     *
     * @param path path of file in which permissions will be applied to the owner.
     * @param perms specification of what permissions should be applied to the user
     * @throws IOException if there is a problem applying the specified permissions
     */
    private static void setPosixFileOwnerPermissions(Path path, SimpleFilePermissions perms) throws IOException
    {
        Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();

        // read
        if (perms.isRead())
        {
            permissions.add(PosixFilePermission.OWNER_READ);
        }

        // write
        if (perms.isWrite())
        {
            permissions.add(PosixFilePermission.OWNER_WRITE);
        }

        // execute
        if (perms.isExecute())
        {
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
        }

        ImpersonationAwareFiles.setPosixFilePermissions( path, permissions );
    }

}
