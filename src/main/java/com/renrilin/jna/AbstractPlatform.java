/*
 * Turns C library calls, reached through the Libc binding that each subclass returns from
 * getLibc(), into Platform methods that report failures as PlatformException. A failing return
 * code becomes an exception that carries the errno from Native.getLastError(). Any other exception
 * is wrapped with its cause. chmod, chown, lchown and readlink first make their path absolute
 * through the shared FileUtilityService, while symlink, unlink and mkfifo pass their paths on as
 * given.
 */
package com.renrilin.jna;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.libc.Libc;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;

public abstract class AbstractPlatform implements Platform {
	/**
	 * Shared with subclasses; here it only turns a path string into a File whose absolute form
	 * goes to libc.
	 */
	protected FileUtilityService fileUtilityService = new FileUtilityService();

	/**
	 * Supplies the native binding; every method calls it anew instead of keeping the result.
	 */
	abstract Libc getLibc();

	/**
	 * getuid, getgid and getpid have no error return to check, so only an exception thrown by the
	 * binding itself becomes a PlatformException.
	 */
	public int getuid() throws PlatformException {
		try {
			return getLibc().getuid();
		} catch (Exception e) {
			throw new PlatformException("Problem in getuid() " + e, e);
		}
	}

	public int getgid() throws PlatformException {
		try {
			return getLibc().getgid();
		} catch (Exception e) {
			throw new PlatformException("Problem in getgid() " + e, e);
		}
	}

	public int getpid() throws PlatformException {
		try {
			return getLibc().getpid();
		} catch (Exception e) {
			throw new PlatformException("Problem in getpid() " + e, e);
		}
	}

	public int chmod(String path, int mode) throws PlatformException {
		try {
			File file = fileUtilityService.newFile(path);
			// libc gets the absolute path, so a relative name is resolved the way Java's File
			// resolves it, not against the native working directory.
			int rv = getLibc().chmod(file.getAbsolutePath(), mode);
			if (rv != 0) {
				// Read straight after the failing call, before another native call on this thread
				// can replace the saved errno.
				int errno = Native.getLastError();
				throw new PlatformException("Problem in chmod() for file=" + file + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in chmod() " + e, e);
		}
	}

	public int chown(String path, int owner, int group) throws PlatformException {
		try {
			File file = fileUtilityService.newFile(path);
			int rv = getLibc().chown(file.getAbsolutePath(), owner, group);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Problem in chown() for file=" + file + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in chown() " + e, e);
		}
	}

	public int lchown(String path, int owner, int group) throws PlatformException {
		try {
			File file = fileUtilityService.newFile(path);
			int rv = getLibc().lchown(file.getAbsolutePath(), owner, group);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Problem in chown() for file=" + file + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in lchown() " + e, e);
		}
	}

	public String readlink(String path) throws PlatformException {
		try {
			File file = fileUtilityService.newFile(path);
			// readlink writes no terminating NUL and stops at the buffer size, so a target longer
			// than 1024 bytes comes back cut to its first 1024 bytes.
			Memory memory = new Memory(1024);
			int rv = getLibc().readlink(file.getAbsolutePath(), memory, 1024);
			if (rv == -1) {
				int errno = Native.getLastError();
				throw new PlatformException("Problem in readlink() for file=" + file + ", " + errno);
			}
			// Only the rv bytes that readlink reported are decoded, using JNA's default encoding;
			// trim() then drops leading and trailing whitespace.
			return new String(memory.getByteArray(0, rv), Native.getDefaultStringEncoding()).trim();
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in readlink() " + e, e);
		}
	}

	public int symlink(String src, String link) throws PlatformException {
		try {
			int rv = getLibc().symlink(src, link);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Problem in symlink() for actualFilePath=" + src + ", softLinkPath=" + link + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in symlink() " + e, e);
		}
	}

	public int unlink(String path) throws PlatformException {
		try {
			int rv = getLibc().unlink(path);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Problem in unlink() for softLinkPath=" + path + ", " + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in unlink() " + e, e);
		}
	}

	public double[] getLoadAverages() throws PlatformException {
		try {
			double[] rv = new double[3];
			// getloadavg fills up to three samples (1, 5 and 15 minutes) and returns how many it
			// got, or -1; if it returns fewer than 3, the rest stay 0.0.
			if (getLibc().getloadavg(rv, 3) == -1) {
				throw new PlatformException("Problem in getLoadAverages(): load could not be obtained");
			} else {
				return rv;
			}
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in getLoadAverages() " + e, e);
		}
	}

	@Override
	public int mkfifo(String path, short mode) throws PlatformException {
		try {
			int rv = getLibc().mkfifo(path, mode);
			if (rv != 0) {
				int errno = Native.getLastError();
				throw new PlatformException("Problem in mkfifo() for path=" + path + ", mode=" + mode + ", errno=" + errno);
			}
			return rv;
		} catch (PlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformException("Problem in mkfifo() " + e, e);
		}
	}

	@Override
	public synchronized Libc.passwd getpwnam(String username) {
		Libc.passwd result = getLibc().getpwnam(username);
		return result == null ? null : new Libc.passwd(result);
	}

}
