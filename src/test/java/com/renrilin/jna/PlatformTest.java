/*
 * Runs the native platform layer against real files in a temporary directory, so the first two
 * tests assume a Linux host where PlatformFactory yields LinuxPlatform. Successful calls return 0
 * or a decoded struct; failing calls throw PlatformException instead of returning an error code.
 * The last test loads nothing native: it builds the macOS structures and fills their memory by
 * hand to check sizes and unsigned field reads.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.DarwinLibc;
import com.renrilin.jna.libc.DarwinObjectPool;
import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PlatformTest {

	/**
	 * JUnit creates and removes this directory for each test, so the tests can reuse file names
	 * such as f.
	 */
	@TempDir
	Path dir;

	@Test
	void linuxPlatformDoesRealWorkOnFiles() throws Exception {
		final Platform p = PlatformFactory.getPlatform();
		assertInstanceOf(LinuxPlatform.class, p);
		assertNull(PlatformFactory.getDarwinPlatform());
		assertEquals(ProcessHandle.current().pid(), p.getpid());

		final String file = Files.writeString(dir.resolve("f"), "abc").toString();
		final String link = dir.resolve("l").toString();
		// a target of multi-byte characters (in a UTF-8 locale): more bytes than chars
		final String target = new String("zïel-目标".getBytes(Native.getDefaultStringEncoding()), Native.getDefaultStringEncoding());
		assertEquals(0, p.symlink(target, link));
		assertEquals(target, p.readlink(link));
		assertTrue(p.lstat(link).isSymlink());
		// Changing ownership to the current user and group needs no extra privilege, so this works
		// for an ordinary user; lchown changes the link itself, not its target.
		assertEquals(0, p.lchown(link, p.getuid(), p.getgid()));
		assertEquals(0, p.unlink(link));
		assertFalse(Files.exists(Path.of(link), java.nio.file.LinkOption.NOFOLLOW_LINKS));

		assertEquals(0, p.chmod(file, 0640));
		assertEquals(0, p.chown(file, p.getuid(), p.getgid()));
		final Stat st = p.lstat(file);
		// The mode from lstat holds the file-type bits as well as the 0640 permissions set by
		// chmod; the fifo check below works the same way with 0600.
		assertEquals(0100640, st.getMode());
		assertFalse(st.isSymlink());
		assertEquals(3, st.getSize());
		assertEquals(p.getuid(), st.getUid());
		// Compared in whole seconds because File.lastModified is in milliseconds and the two
		// sources may differ below a second.
		assertEquals(new File(file).lastModified() / 1000, st.getMtime().getTime() / 1000);

		final String fifo = dir.resolve("fifo").toString();
		assertEquals(0, p.mkfifo(fifo, (short) 0600));
		assertEquals(0010600, p.lstat(fifo).getMode());

		final Libc.passwd me = p.getpwnam(System.getProperty("user.name"));
		assertEquals(p.getuid(), me.pw_uid);
		assertEquals(p.getgid(), me.pw_gid);
		// An unknown user yields null, not an exception.
		assertNull(p.getpwnam("no-such-user-x9q"));

		final Statvfs vfs = p.statvfs(dir.toString());
		// The total size is the fragment size times the block count, which must equal what Java
		// reports for the same file system.
		assertEquals(dir.toFile().getTotalSpace(), vfs.getFrsize() * vfs.getBlocks());
		assertTrue(vfs.getBavail() <= vfs.getBlocks());

		assertEquals(3, p.getLoadAverages().length);
		final Rlimit nofile = p.getOpenFilesLimit();
		// The soft limit must be positive and no higher than the hard limit.
		assertTrue(nofile.getCur() > 0 && nofile.getCur() <= nofile.getMax());
		assertEquals("Linux", p.uname().getSysname());
	}

	@Test
	void failedCallsThrowPlatformException() throws Exception {
		final Platform p = PlatformFactory.getPlatform();
		final String missing = dir.resolve("missing").toString();
		final String file = Files.createFile(dir.resolve("f")).toString();
		assertThrows(PlatformException.class, () -> p.lstat(missing));
		assertThrows(PlatformException.class, () -> p.statvfs(missing));
		assertThrows(PlatformException.class, () -> p.chmod(missing, 0600));
		assertThrows(PlatformException.class, () -> p.chown(missing, p.getuid(), p.getgid()));
		assertThrows(PlatformException.class, () -> p.lchown(missing, p.getuid(), p.getgid()));
		// readlink fails on a regular file, and symlink and mkfifo fail when the name they would
		// create already exists.
		assertThrows(PlatformException.class, () -> p.readlink(file));
		assertThrows(PlatformException.class, () -> p.symlink("x", file));
		assertThrows(PlatformException.class, () -> p.unlink(missing));
		assertThrows(PlatformException.class, () -> p.mkfifo(file, (short) 0600));
	}

	@Test
	void darwinStructuresHaveMacLayoutAndUnsignedFields() {
		// sizes of the 64-bit macOS structs; nothing native is loaded
		final DarwinObjectPool.StatWrapper stat = DarwinObjectPool.getStat();
		assertEquals(144, stat.size());
		assertEquals(64, new DarwinLibc.statvfs().size());
		assertEquals(56, new DarwinLibc.tm().size());

		final Pointer m = stat.getPointer();
		m.setShort(4, (short) 0xA1ED); // st_mode of a symlink, above Short.MAX_VALUE
		m.setLong(8, 0x100000005L); // st_ino
		m.setInt(16, -2); // st_uid 2^32 - 2
		m.setLong(32, 1234L); // st_atime seconds
		m.setLong(96, 77L); // st_size
		// read() copies the hand-written native bytes into the Java fields. The asserts then show
		// that mode, inode and uid are read as unsigned, so the -2 written for st_uid comes back
		// as 0xFFFFFFFE.
		stat.read();
		assertEquals(0xA1ED, stat.st_mode.intValue());
		assertEquals(0x100000005L, stat.st_ino.unsignedLongValue());
		assertEquals(0xFFFFFFFEL, stat.st_uid.unsignedLongValue());
		assertEquals(1234L, stat.st_atime.tv_sec.longValue());
		assertEquals(77L, stat.st_size);
	}
}
