/*
 * Answers four Platform calls on Linux, each turning a nonzero native return or a thrown exception
 * into a PlatformException whose message names the call and, for lstat and statvfs, the path. Only
 * uname uses the project's Libc, which is loaded per instance and also handed to AbstractPlatform
 * through getLibc.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.linux.LibC;
import com.sun.jna.platform.unix.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;

/**
 * Linux implementation of the platform calls. struct stat differs between processor
 * architectures, so lstat reads the JDK's "unix" attribute view instead of mapping it; statvfs and
 * getrlimit use the structures of jna-platform, which fit every Linux architecture.
 */
public class LinuxPlatform extends AbstractPlatform {

	/**
	 * struct utsname on Linux: six fields of 65 bytes each.
	 */
	private static final int UTSNAME_LENGTH = 65;

	/**
	 * PlatformFactory caches one instance, so this load normally happens once per process.
	 */
	private final Libc lib = Native.load(com.sun.jna.Platform.C_LIBRARY_NAME, Libc.class);

	protected LinuxPlatform() {
	}

	@Override
	Libc getLibc() {
		return this.lib;
	}

	@Override
	public Stat lstat(String path) throws PlatformException {
		try {
			// The path is made absolute first, so a relative one resolves against the working
			// directory; NOFOLLOW_LINKS makes the attributes those of a link itself.
			final Map<String, Object> a = Files.readAttributes(Path.of(new File(path).getAbsolutePath()), "unix:*", LinkOption.NOFOLLOW_LINKS);
			// A failed cast or a missing key throws a RuntimeException, as does a JDK without the
			// unix view; the catch below wraps all of them.
			return new Stat((Integer) a.get("mode"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("size"),
					toDate(a.get("lastAccessTime")), toDate(a.get("ctime")), toDate(a.get("lastModifiedTime")));
		} catch (IOException | RuntimeException e) {
			throw new PlatformException("Problem in lstat() for file=" + path + ", " + e, e);
		}
	}

	private static Date toDate(Object fileTime) {
		return new Date(((FileTime) fileTime).toMillis());
	}

	@Override
	public Statvfs statvfs(String path) throws PlatformException {
		try {
			final LibC.Statvfs s = new LibC.Statvfs();
			if (LibC.INSTANCE.statvfs(new File(path).getAbsolutePath(), s) != 0) {
				throw new PlatformException("Problem in statvfs() for file=" + path + ", " + Native.getLastError());
			}
			return new Statvfs(s.f_frsize.longValue(), s.f_blocks.longValue(), s.f_bavail.longValue(), s.f_bfree.longValue(), s.f_namemax.longValue(),
					s.f_favail.longValue());
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in statvfs() " + e, e);
		}
	}

	@Override
	public Utsname uname() throws PlatformException {
		try {
			// Six 65-byte fields make 390 bytes; zeroing first ensures that every field ends in a
			// NUL.
			final Memory buf = new Memory(6 * UTSNAME_LENGTH);
			buf.clear();
			if (this.lib.uname(buf) != 0) {
				throw new PlatformException("Problem in uname(), " + Native.getLastError());
			}
			// The fields start at offsets 0, 65, 130, 195 and 260; the sixth field, at 325, is not
			// read.
			return new Utsname(buf.getString(0), buf.getString(UTSNAME_LENGTH), buf.getString(2L * UTSNAME_LENGTH), buf.getString(3L * UTSNAME_LENGTH),
					buf.getString(4L * UTSNAME_LENGTH));
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in uname() " + e, e);
		}
	}

	@Override
	public Rlimit getOpenFilesLimit() throws PlatformException {
		try {
			final Resource.Rlimit r = new Resource.Rlimit();
			if (LibC.INSTANCE.getrlimit(Resource.RLIMIT_NOFILE, r) != 0) {
				throw new PlatformException("Problem in getrlimit(), " + Native.getLastError());
			}
			// Soft limit first, then hard, the order the Rlimit constructor takes.
			return new Rlimit(r.rlim_cur, r.rlim_max);
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in getOpenFilesLimit() " + e, e);
		}
	}
}
