/*
 * Maps the POSIX libc functions that Linux and macOS share to Java methods; most of them return -1
 * on failure. It also maps the leading part of struct passwd.
 */
package com.renrilin.jna.libc;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the POSIX libc calls shared by Linux and macOS. Load it with
 * Native.load(Platform.C_LIBRARY_NAME, Libc.class); the errno of a failed call is then read with
 * Native.getLastError().
 */
public interface Libc extends Library {

	int getuid();

	int getgid();

	int getpid();

	int chmod(String path, int mode);

	int chown(String path, int owner, int group);

	int lchown(String path, int owner, int group);

	/**
	 * Writes at most bufsiz bytes of the link's target into buf, without a terminating NUL, and
	 * returns the count written, or -1.
	 */
	int readlink(String path, Pointer buf, int bufsiz);

	int symlink(String target, String linkpath);

	int unlink(String path);

	/**
	 * Returns the number of samples written into loadavg, or -1.
	 */
	int getloadavg(double[] loadavg, int nelem);

	/**
	 * The mode is masked by the process umask before the FIFO is created.
	 */
	int mkfifo(String path, int mode);

	/**
	 * Returns null for an unknown user. The result lives in a static libc buffer that the next
	 * call overwrites, so copy it before another thread can call again.
	 */
	passwd getpwnam(String name);

	/**
	 * Fills buf with the system's struct utsname, whose layout differs between systems.
	 */
	int uname(Pointer buf);

	/**
	 * The leading members of struct passwd, laid out alike on Linux and macOS. The members after
	 * pw_gid differ between the two and are not mapped.
	 */
	public static class passwd extends Structure {
		/**
		 * JNA turns the char * members into Java Strings when the struct is read.
		 */
		public String pw_name;
		public String pw_passwd;
		public int pw_uid;
		public int pw_gid;

		public passwd() {
		}

		/**
		 * Reads the struct at p at once, so the Java fields keep its values after libc reuses that
		 * memory.
		 */
		public passwd(Pointer p) {
			super(p);
			read();
		}

		/**
		 * Copies the values out, so the copy outlives libc's static buffer.
		 */
		public passwd(passwd other) {
			this.pw_name = other.pw_name;
			this.pw_passwd = other.pw_passwd;
			this.pw_uid = other.pw_uid;
			this.pw_gid = other.pw_gid;
		}

		@Override
		protected List<String> getFieldOrder() {
			// Must stay in header order; JNA reads each field at the offset this order implies.
			return Arrays.asList("pw_name", "pw_passwd", "pw_uid", "pw_gid");
		}
	}
}
