/*
 * Declares the native POSIX calls the program needs, one method per libc function, returning the
 * project's Stat, Statvfs, Utsname and Rlimit types rather than raw JNA structures. Every call
 * except getpwnam reports failure by throwing PlatformException.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;

/**
 * Native POSIX calls of the running system, obtained from PlatformFactory.
 */
public interface Platform {

	int getuid() throws PlatformException;

	int getgid() throws PlatformException;

	int getpid() throws PlatformException;

	int chmod(String path, int mode) throws PlatformException;

	int chown(String path, int owner, int group) throws PlatformException;

	int lchown(String path, int owner, int group) throws PlatformException;

	/**
	 * Returns the link's target as a string, not the byte count that Libc.readlink gives.
	 */
	String readlink(String path) throws PlatformException;

	int symlink(String src, String link) throws PlatformException;

	int unlink(String path) throws PlatformException;

	double[] getLoadAverages() throws PlatformException;

	/**
	 * Takes a short mode, unlike Libc.mkfifo, which takes an int.
	 */
	int mkfifo(String path, short mode) throws PlatformException;

	/**
	 * Null when the user is unknown.
	 */
	Libc.passwd getpwnam(String username);

	/**
	 * Describes a symlink itself, not its target.
	 */
	Stat lstat(String path) throws PlatformException;

	Statvfs statvfs(String path) throws PlatformException;

	Utsname uname() throws PlatformException;

	Rlimit getOpenFilesLimit() throws PlatformException;
}
