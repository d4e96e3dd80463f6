/*
 * Captures a one-time snapshot of a file: whether it exists, a type code from the nested Type
 * constants, its length and three timestamps. On systems other than Windows, getFileStat first
 * tries lstat and derives the type from the stat mode bits or, on Mac, from helper utilities. On
 * Windows, or when lstat returns null, it checks File.exists and, for an existing file, reads NIO
 * basic attributes through getFromFile. The static helper services are shared by every caller and
 * can be swapped through substituteFileUtilities, which affects all later lookups. The static byte
 * predicates let callers test a stored type code without a FileStat instance.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.jna.mac.MacFileTypeUtility;
import com.renrilin.jna.types.Stat;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.MacOfflineFileUtility;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.os.win.metadata.WindowsOfflineFileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.Serializable;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * We use this class to get some stats on a file at a specific point in time. The use of the provided factory methods
 * makes hitting disk as *little* as possible.
 * 
 */
public class FileStat implements Serializable {

    private static final long                 serialVersionUID    = 6618806062914189932L;

    private static final Logger               log                 = LoggerFactory.getLogger(FileStat.class);

    /**
     * Static and non-final so substituteFileUtilities can replace it; the replacement is global to
     * all threads and callers.
     */
    private static MacOfflineFileUtility      macOfflineFileUtility      = new MacOfflineFileUtility();
    private static WindowsOfflineFileUtility  windowsOfflineFileUtility  = new WindowsOfflineFileUtility();

    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    private final File                        file;
    private final String                      safePath;
    private final boolean                     exists;
    /**
     * Holds one of the Type codes; it stays UNKNOWN when the lstat mode bits match none of the
     * switch cases.
     */
    private final byte                        fileType;
    private final long                        length;
    private final long                        lastModified;
    private final long                        lastAccess;
    /**
     * Taken from the stat record's ctime on the lstat path and from the NIO creation time on the
     * fallback path.
     */
    private final long                        created;

    /**
     * Used only for files found missing: type FILE, with length and all three times zero.
     */
    private FileStat(File file, String safePath, boolean exists) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = Type.FILE;
        this.length = 0;
        this.lastModified = 0;
        this.lastAccess = 0;
        this.created = 0;
    }

    private FileStat(File file, String safePath, boolean exists, byte fileType, long length, long lastModified, long lastAccess, long created) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = fileType;
        this.length = length;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.created = created;
    }

    /**
     * <b>FOR TEST ONLY</b>.  Allows for custom file utility implementations.
     * @param macTestDouble
     * @param windowsTestDouble
     * @param fileUtilityServiceDouble
     */
    public static void substituteFileUtilities(MacOfflineFileUtility macTestDouble, WindowsOfflineFileUtility windowsTestDouble, FileUtilityService fileUtilityServiceDouble) {
        macOfflineFileUtility = macTestDouble;
        windowsOfflineFileUtility = windowsTestDouble;
        fileUtilityService = fileUtilityServiceDouble;
    }

    public File getFile() {
        return file;
    }

    public String getSafePath() {
        return safePath;
    }

    public Path getPath() {
        // The directory flag comes from the stored type, so a symlink or an offline directory
        // yields a non-directory Path.
        return new Path(safePath, isDirectory());
    }

    public boolean exists() {
        return exists;
    }

    public byte getFileType() {
        return fileType;
    }

    public long length() {

        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public long lastAccess() {
        return lastAccess;
    }

    public long created() {
        return created;
    }

    public boolean isFile() {
        return isFile(fileType);
    }

    public boolean isDirectory() {
        return isDirectory(fileType);
    }

    public boolean isSymlink() {
        return isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return isResourceFile(fileType);
    }

    public boolean isFIFO() {
        return isFIFO(fileType);
    }

    public boolean isBlockDevice() {
        return isBlockDevice(fileType);
    }

    public boolean isCharacterDevice() {
        return isCharacterDevice(fileType);
    }

    public boolean isSocket() {
        return isSocket(fileType);
    }

    public boolean isOfflineFile() {
        return isOfflineFile(fileType);
    }

    @Override
    public String toString() {
        //@formatter:off
        return "FileStat[" + safePath + 
                        ", exists = " + exists + 
                        ", fileType = " + fileType +
                        ", length = " + length + 
                        ", lastModified = " + lastModified + 
                        ", lastAccess = " + lastAccess +
                        ", created = " + created + "]";
        //@formatter:on
    }

    // Factory methods

    public static final FileStat getFileStat(String path) {
        // Builds the File through the service and leaves the type to be detected.
        return getFileStat(fileUtilityService.newFile(path));
    }

    public static FileStat getFileStat(File file) {
        return getFileStat(file, Type.UNKNOWN);
    }

    public static FileStat getFileStat(File file, byte fileType) {
        // A fileType other than UNKNOWN is taken as given and skips type detection; only the
        // length and timestamps are then read from disk.
        String safePath = fileUtilityService.getSafePath(file, SystemProperties.getOs());

        // let's see if we can use "lstat" and avoid the File.exists() call
        if (!(SystemProperties.isOs(Os.Windows))) {
            // A non-null stat proves the entry exists, which is why the result below is built with
            // exists=true without calling File.exists.
            Stat s = fileUtilityService.lstat(file);
            if (s != null) {
                if (fileType == Type.UNKNOWN) {
                    // parse type out of the stat
                    if (file instanceof ResourceForkFile) {
                        // ResourceForkFile is checked first, so a resource fork keeps its own type
                        // even on Mac.
                        fileType = Type.MAC_RSRC;
                    } else if (SystemProperties.isOs(Os.Macintosh)) {
                        // On Mac the type comes from the offline-stub check and then the Mac type
                        // utility, not from the mode bits.
                        String absolutePath = file.getAbsolutePath();
                        boolean isOfflineFileStub = macOfflineFileUtility.isOfflineFile(absolutePath);
                        if (isOfflineFileStub) {
                            log.trace("Detected offline file stub at path={}", absolutePath);
                            fileType = Type.OFFLINE;
                        } else {
                            fileType = MacFileTypeUtility.c42_incomplete_file_type_for_path(absolutePath);
                        }
                    } else {
                        // file type bits of st_mode
                        int t = s.getMode() & 0xF000;
                        // A value matching no case leaves fileType as UNKNOWN.
                        switch (t) {
                        case 0x6000: // S_IFBLK
                            fileType = Type.BLOCK_DEVICE;
                            break;
                        case 0x2000: // S_IFCHR
                            fileType = Type.CHAR_DEVICE;
                            break;
                        case 0x4000: // S_IFDIR
                            fileType = Type.DIR;
                            break;
                        case 0x1000: // S_IFIFO
                            fileType = Type.FIFO;
                            break;
                        case 0xA000: // S_IFLNK
                            fileType = Type.SYMLINK;
                            break;
                        case 0x8000: // S_IFREG
                            fileType = Type.FILE;
                            break;
                        case 0xC000: // S_IFSOCK
                            fileType = Type.SOCKET;
                            break;
                        }
                    }
                }
                // Only regular files and resource files get a size; directories, links, special
                // files and unknown types report 0.
                long length = (fileType == Type.FILE || isResourceFile(fileType)) ? s.getSize() : 0;
                long lastModified = s.getMtime().getTime();
                long lastAccess = s.getAtime().getTime();
                long created = s.getCtime().getTime();
                return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
            }
        }
        // we landed here because we are on Windows or lstat failed
        if (!file.exists()) {
            return new FileStat(file, safePath, false);
        } 
        return getFromFile(file, safePath, fileType);
    }

    private static FileStat getFromFile(File file, String safePath, byte fileType) {
        if (fileType == Type.UNKNOWN) {
            // Detection here may touch the disk several times: the symlink, existence, directory
            // and offline checks.
            fileType = getFileType(file);
        }

        // only regular files and resource files get a length
        long length = (fileType == Type.FILE || isResourceFile(fileType)) ? file.length() : 0;
        try {
            // cleanPath trims the path first, so colon suffixes beyond the drive letter are not
            // handed to the NIO path parser on Windows.
            BasicFileAttributes attributes = fileUtilityService.readAttributes(java.nio.file.Path.of(cleanPath(safePath)), BasicFileAttributes.class);
            long creationTime = attributes.creationTime().to(TimeUnit.MILLISECONDS);
            long lastModifiedTime = attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS);
            long lastAccessTime = attributes.lastAccessTime().to(TimeUnit.MILLISECONDS);
            return new FileStat(file, safePath, true, fileType, length, lastModifiedTime, lastAccessTime, creationTime);
        } catch (Exception exception) {
            log.warn("Could not get file attributes for {} - {}", file, exception.getMessage());
            // fall back to now for all times
            long now = Time.getNowInMillis();
            return new FileStat(file, safePath, true, fileType, length, now, now, now);
        }
    }

    /**
     * On Windows, strips everything from the last colon onwards until the only colon left is the one after the drive
     * letter (or none is left).
     * @param path - a path to clean.
     * @return - the cleaned path.
     */
    public static String cleanPath(String path) {
        if (SystemProperties.isOs(Os.Windows)) {
            // Example: "C:\dir\f.txt:extra" has two colons; the last is not at index 1, so the
            // path is cut to "C:\dir\f.txt", whose only colon is at index 1, and the loop stops.
            // "name:s" has its only colon past index 1 and becomes "name".
            while (StringUtils.countMatches(path, ':') > 0) {
                if (StringUtils.lastIndexOf(path, ":") == 1) {
                    break;
                }
                path = StringUtils.substringBeforeLast(path, ":");
            }
        }
        return path;
    }

    public static byte getFileType(File file) {
        // Checks run in this order, so a symlink is reported as SYMLINK even when it points to a
        // directory, and a missing file is reported as FILE.
        if (isSymlink(file)) {
            return Type.SYMLINK;
        }

        else if (file instanceof NamedStreamFile) {
            return Type.WIN_NDS;
        }
        else if (file instanceof ResourceForkFile) {
            return Type.MAC_RSRC;
        }

        else if (!fileUtilityService.exists(file)) {
            return Type.FILE;
        } else {
            boolean isDir = fileUtilityService.isDirectory(file);
            // The Mac offline check runs only for non-directories, while the Windows check
            // receives the directory flag and runs for both.
            if ((!isDir && macOfflineFileUtility.isOfflineFile(file.getAbsolutePath())) || windowsOfflineFileUtility.isOfflineFile(file, isDir)) {
                return Type.OFFLINE;
            } else {
                return isDir ? Type.DIR : Type.FILE;
            }
        }
    }

    public static boolean isSymlink(File file) {
        return fileUtilityService.isSymlink(file);
    }

    public static boolean isFile(byte fileType) {
        return fileType == Type.FILE;
    }

    public static boolean isDirectory(byte fileType) {
        return fileType == Type.DIR;
    }

    public static boolean isSymlink(byte fileType) {
        return fileType == Type.SYMLINK;
    }

    public static boolean isResourceFile(byte fileType) {
        return (fileType == Type.WIN_NDS) || (fileType == Type.MAC_RSRC);
    }

    public static boolean isSpecialFile(byte fileType) {
        // True for codes 5 to 9: FIFO, both device kinds, SOCKET and OFFLINE; files, directories,
        // resource files and symlinks fall outside.
        return (fileType >= Type.FIFO) && (fileType <= Type.OFFLINE);
    }

    public static boolean isFIFO(byte fileType) {
        return fileType == Type.FIFO;
    }

    public static boolean isDevice(byte fileType) {
        return isBlockDevice(fileType) || isCharacterDevice(fileType);
    }

    public static boolean isBlockDevice(byte fileType) {
        return fileType == Type.BLOCK_DEVICE;
    }

    public static boolean isCharacterDevice(byte fileType) {
        return fileType == Type.CHAR_DEVICE;
    }

    public static boolean isSocket(byte fileType) {
        return fileType == Type.SOCKET;
    }

    public static boolean isOfflineFile(byte fileType) {
        return fileType == Type.OFFLINE;
    }

    public static boolean isValidType(byte fileType) {
        // Accepts -1 to 9, so UNKNOWN counts as a valid type.
        return (fileType >= Type.UNKNOWN) && (fileType <= Type.OFFLINE);
    }

    public static File getFile(byte type, String path, long length) {
        // WIN_NDS gets a NamedStreamFile carrying the length and MAC_RSRC a ResourceForkFile;
        // every other code gets a plain File, and the length argument is then ignored.
        if (type == Type.WIN_NDS) {
            return new NamedStreamFile(path, length);
        } else if (type == Type.MAC_RSRC) {
            return new ResourceForkFile(path);
        
        }
        return fileUtilityService.newFile(path);
        
    }

    /**
     * Codes are stored as bytes in FileStat and compared by range in isSpecialFile and
     * isValidType, so their numeric order matters.
     */
    public interface Type {
        // @formatter:off
        public static final byte UNKNOWN            = -1;
        
        public static final byte FILE               = 0;
        public static final byte DIR                = 1;
        public static final byte WIN_NDS            = 2;
        public static final byte MAC_RSRC           = 3;
        public static final byte SYMLINK            = 4;
        
        public static final byte FIFO               = 5;
        public static final byte BLOCK_DEVICE       = 6;
        public static final byte CHAR_DEVICE        = 7;
        public static final byte SOCKET             = 8;
        
        // Should always be the LAST type since isSpecialFile test assumes this if adding other types.
        public static final byte OFFLINE            = 9;
        // @formatter:on
    }
}
