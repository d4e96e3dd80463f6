/*
 * Implements Darwin platform calls through a JNA binding to the C library loaded by the name "c":
 * resource limits, file status via lstat64, file-system statistics via statvfs, file flags via
 * lchflags, and extended attributes. Native failures are logged with the errno from
 * Native.getLastError and reported as null or the raw return code, never thrown.
 * Extended-attribute reads make two calls: one with a null buffer to learn the size, then one into
 * a Memory of that size. getXattrs combines getXAttrs, listxattr and getxattr into a single
 * serialized byte array.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.DarwinLibc;
import com.renrilin.jna.libc.DarwinObjectPool;
import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.jna.types.XAttr;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class DarwinPlatform extends AbstractPlatform {

    private static final Logger log = LoggerFactory.getLogger(DarwinPlatform.class);
    /**
     * Each instance loads its own binding, and getLibc hands this same binding out.
     */
    private final DarwinLibc lib = Native.load("c", DarwinLibc.class);

    // #define XATTR_NOFOLLOW 0x0001 /* Do not follow symbolic links (do not look up the attribute itself
    // instead) */
    private final static int XATTR_NOFOLLOW = 1;

    // See darwin libc sys/xattr.h
    private static final String XATTR_RESOURCE_FORK = "com.apple.ResourceFork";
    /**
     * Package-visible; getXAttrs skips this name when excludeLastUsedDate is true.
     */
    static final String XATTR_LAST_USED_DATE = "com.apple.lastuseddate#PS";

    /**
     * Maps resource names to the integer code passed as getrlimit's first argument; for example,
     * RLIMIT_NOFILE passes 8.
     */
    enum Rlimit {
        //@formatter:off
    	RLIMIT_CPU(0),  /* cpu time */
    	RLIMIT_FSIZE(1),    /* maximum file size */
    	RLIMIT_DATA(2), /* data size */
    	RLIMIT_STACK(3),    /* stack size */
    	RLIMIT_CORE(4), /* core file size */
    	RLIMIT_AS(5),   /* address space (resident set size) */
    	RLIMIT_MEMLOCK(6),  /* locked-in-memory address space */
    	RLIMIT_NPROC(7),    /* number of processes */
    	RLIMIT_NOFILE(8),   /* number of open files */
    	RLIMIT_NLIMITS(9);  /* number of resource limits */
    	//@formatter:on

        private final int value;

        Rlimit(final int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }
    }

    protected DarwinPlatform() {
    }

    @Override
    Libc getLibc() {
        return this.lib;
    }

    /**
     * The return type is fully qualified because the nested enum Rlimit shadows the simple name. A
     * nonzero native return logs the errno and yields null; otherwise the current and maximum
     * limits are copied out of the filled struct.
     */
    public com.renrilin.jna.types.Rlimit getrlimit(final Rlimit resource) {
        final DarwinLibc.rlimit struct = new DarwinLibc.rlimit();
        final int rv = this.lib.getrlimit(resource.getValue(), struct);
        if (rv != 0) {
            // Read right after the failing call, before any other native call is made.
            final int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        } else {
            return new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
        }
    }

    @Override
    public DarwinStat lstat(final String path) {
        final File file = new File(path);

        // The pooled stat wrapper is closed when the block exits, on both the null and the success
        // return.
        try (DarwinObjectPool.StatWrapper stat = DarwinObjectPool.getStat()) {
            // lstat64 describes a symbolic link itself rather than its target, which isSymlink
            // depends on.
            final int rv = this.lib.lstat64(file.getAbsolutePath(), stat);
            if (rv != 0) {
                // Failures on paths that do not exist return null without logging; only failures
                // on existing files are traced with the errno.
                if (file.exists()) {
                    log.trace("Error in lstat() for file={} errno={}", file, Native.getLastError());
                }
                return null;
            } else {
                // Each time is broken down by native localtime, which may return shared storage,
                // so each result is copied into a calendar before the next call. tm_year counts
                // from 1900 and tm_mon is zero-based, as in GregorianCalendar, so only the year is
                // adjusted: tm_year 124 with tm_mon 0 gives January 2024.
                DarwinLibc.tm result = this.lib.localtime(stat.st_atime);
                final GregorianCalendar atime =
                    new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday, result.tm_hour,
                        result.tm_min, result.tm_sec);
                result = this.lib.localtime(stat.st_ctime);
                final GregorianCalendar ctime =
                    new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday, result.tm_hour,
                        result.tm_min, result.tm_sec);
                result = this.lib.localtime(stat.st_mtime);
                final GregorianCalendar mtime =
                    new GregorianCalendar(1900 + result.tm_year, result.tm_mon, result.tm_mday, result.tm_hour,
                        result.tm_min, result.tm_sec);

                // uid and gid are narrowed to int and the inode is read as unsigned. Times keep
                // only whole seconds, since the calendars are built from second fields.
                return new DarwinStat(stat.st_dev, stat.st_ino.unsignedLongValue(), stat.st_mode.intValue(),
                    stat.st_nlink.intValue(), (int) stat.st_uid.longValue(), (int) stat.st_gid.longValue(),
                    stat.st_rdev, stat.st_size, stat.st_blksize, stat.st_blocks, atime.getTime(), ctime.getTime(),
                    mtime.getTime(), stat.st_flags);
            }
        }
    }

    @Override
    public Statvfs statvfs(final String path) {
        final File file = new File(path);
        final DarwinLibc.statvfs statvfs = new DarwinLibc.statvfs();
        final int rv = this.lib.statvfs(file.getAbsolutePath(), statvfs);
        // The fragment size and name-length limit are read as unsigned; the block and file counts
        // are read as signed longs.
        if (rv == 0) {
            return new Statvfs(statvfs.f_frsize.unsignedLongValue(), statvfs.f_blocks.longValue(),
                statvfs.f_bavail.longValue(), statvfs.f_bfree.longValue(), statvfs.f_namemax.unsignedLongValue(),
                statvfs.f_favail.longValue());
        } else {
            // The errno is captured before file.exists runs.
            final int errno = Native.getLastError();
            if (file.exists()) {
                // For EOVERFLOW (84 on Darwin) on an existing file, a fixed result replaces null: 4096-byte
                // blocks, equal large total and available counts, and zero free blocks, name
                // length and inodes.
                if (errno == 84) {
                    log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
                    return new Statvfs(4096L, 1125899906842624L, 1125899906842624L, 0L, 0L, 0L);
                } else {
                    log.warn("Problem in statvfs() for file=" + file + ", " + errno);
                }
            }
            // Missing files and all other errors end here with null.
            return null;
        }
    }

    @Override
    public Utsname uname() throws PlatformException {
        return null;
    }

    /**
     * Returns false both for ordinary files and when lstat fails, so a missing path reads as not a
     * symlink.
     */
    public boolean isSymlink(final File file) {
        final Stat s = this.lstat(file.getAbsolutePath());
        return s != null && s.isSymlink();
    }

    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        return this.getrlimit(Rlimit.RLIMIT_NOFILE);
    }

    /**
     * Acts on the link itself rather than its target. Failures are logged at info and the raw
     * return code is passed back, so callers must test for nonzero.
     */
    public int lchflags(final String path, final int flags) {
        final int rv = this.lib.lchflags(path, flags);
        if (rv != 0) {
            final int errno = Native.getLastError();
            log.info("Problem in lchflags() for path=" + path + ", flags=" + flags + ", errno=" + errno);
        }
        return rv;
    }

    /**
     * Collects name/value pairs for each name listxattr reports. It skips excluded names, and
     * skips any whose value getxattr returns as null, which includes empty values because getxattr
     * treats a size below 1 as null. The result is always an XAttrs, possibly empty, never null.
     */
    private XAttrs getXAttrs(final String path, final boolean excludeResourceForks, final boolean excludeLastUsedDate) {
        final XAttrs xattrs = new XAttrs();

        // Build exclusion list based on preferences
        List<String> xattrsToIgnore = new ArrayList<String>();
        if (excludeResourceForks) {
            xattrsToIgnore.add(XATTR_RESOURCE_FORK);
        }
        if (excludeLastUsedDate) {
            xattrsToIgnore.add(XATTR_LAST_USED_DATE);
        }

        // Process attributes we are interested
        ArrayList<String> names = listxattr(path);
        if (names != null && names.size() > 0) {
            for (String name : names) {
                if (xattrsToIgnore.contains(name)) {
                    if (log.isTraceEnabled()) {
                        log.trace("getXAttrs(): Excluding xattr for path=" + path + ", name=" + name);
                    }
                    continue; // Skip attribute
                }

                final byte[] value = getxattr(path, name);
                if (value != null) {
                    xattrs.add(new XAttr(name, value));
                }
            }
        }
        return xattrs;
    }

    /**
     * Resource forks are always excluded. Returns null when nothing remains or when the serialized
     * form reaches 1 MiB: 1048576 bytes is skipped, while 1048575 is returned.
     */
    public byte[] getXattrs(String path, boolean excludeLastUsedDate) {
        XAttrs xattrs = getXAttrs(path, true, excludeLastUsedDate);
        if (xattrs != null && xattrs.size() > 0) {
            final byte[] attributes = xattrs.toBytes();
            final int xattrSize = attributes.length;
            final int maxAttributesSize = 1024 * 1024;
            if (attributes.length >= maxAttributesSize) {
                log.info("Skipping extended metadata, attributes exceed 1MB in size. path={}, size={}", path,
                    xattrSize);
                return null;
            }
            return attributes;
        }

        return null;

    }

    /**
     * Writes attributes in list order; a failure on one is only logged, so the later ones are
     * still attempted.
     */
    public void setXAttrs(String destination, XAttrs xattrs) {
        ArrayList<XAttr> list = xattrs.getAttrs();
        for (XAttr x : list) {
            setxattr(destination, x.getNameAsString(), x.getValue());
        }
    }

    /**
     * The kernel returns every name as one buffer of NUL-terminated strings, which getStrings
     * splits apart.
     */
    public ArrayList<String> listxattr(final String path) {

        // First call only determines the required buffer size
        NativeLong rv = this.lib.listxattr(path, null, 0, XATTR_NOFOLLOW);
        int resultSize = rv.intValue();
        // Covers both zero (no attributes) and -1 (error).
        if (resultSize < 1) {
            return null;
        }

        // Now do actual call
        final Memory mem = new Memory(resultSize);
        try {
            rv = this.lib.listxattr(path, mem, resultSize, XATTR_NOFOLLOW);
            // Uses the size actually written by the second call, which may differ from the first
            // estimate.
            resultSize = rv.intValue();

            if (resultSize == -1) {
                return null;
            }

            // Convert it into ArrayList
            return getStrings(mem.getByteArray(0, resultSize), resultSize);
        } finally {
            // clear zeroes the native buffer; the bytes were already copied out into a Java array.
            mem.clear();
        }
    }

    /**
     * Position 0 reads the value from its start, and XATTR_NOFOLLOW keeps a symbolic link from
     * being followed. Returns null for an empty value or for a failure in either call.
     */
    public byte[] getxattr(final String path, final String name) {

        // First call only determines the required buffer size
        NativeLong rv = this.lib.getxattr(path, name, null, 0, 0, XATTR_NOFOLLOW);
        int resultSize = rv.intValue();
        if (resultSize < 1) {
            return null;
        }

        Memory mem = new Memory(resultSize);
        rv = this.lib.getxattr(path, name, mem, resultSize, 0, XATTR_NOFOLLOW);
        resultSize = rv.intValue();
        if (resultSize == -1) {
            return null;
        }

        byte[] bytes = mem.getByteArray(0, resultSize);
        mem.clear();
        return bytes;
    }

    /**
     * Copies the value into native memory and writes it at position 0 without following links; a
     * nonzero result is only logged.
     */
    public void setxattr(final String path, final String name, final byte[] value) {
        final int size = value.length;
        final Memory mem = new Memory(size);
        mem.write(0, value, 0, size);
        try {
            final int rv = this.lib.setxattr(path, name, mem, size, 0, XATTR_NOFOLLOW);
            if (rv != 0) {
                final int errno = Native.getLastError();
                log.info("Problem in setxattr() for path=" + path + ", name=" + name + ", errno=" + errno);
            }
        } finally {
            mem.clear();
        }
    }

    /**
     * Splits the buffer at each zero byte. For example, bytes 'a','b',0,'c',0 yield "ab" at i=2
     * (from moves to 3) and "c" at i=4. Any bytes after the last zero are dropped.
     */
    private ArrayList<String> getStrings(byte[] array, int resultSize) {
        ArrayList<String> names = new ArrayList<String>();
        int from = 0;
        for (int i = 0; i < resultSize; i++) {
            if (array[i] == 0x00) {
                byte[] copy = Arrays.copyOfRange(array, from, i);
                String s = Native.toString(copy);
                names.add(s);
                from = i + 1;
            }
        }
        return names;
    }
}
