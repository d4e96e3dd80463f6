/*
 * Routes the usual java.nio.file.Files operations through a per-call choice between running them
 * directly and running them inside Impersonation.impersonate. Each wrapper first asks
 * ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation about one path, then
 * makes exactly the same Files call with the same arguments in whichever branch applies, so
 * results and exceptions come from Files itself. The object holds no state, and nothing is cached
 * between calls, so the factory's answer is taken afresh every time. Operations that take two
 * paths check the second only in copy and move; calls with no path at all never impersonate.
 */
package com.renrilin.os.file

import com.renrilin.os.file.Impersonation.impersonate
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import java.nio.charset.Charset
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.util.function.BiPredicate
import java.util.stream.Stream

/**
 * Mirrors [Files], running each operation under impersonation when the path
 * belongs to a Windows root install that requires it.
 */
object ImpersonationAwareFiles {

    @JvmStatic
    @Throws(IOException::class)
    fun newInputStream(path: Path, vararg options: OpenOption?): InputStream {
        // The decision rests on this single path. Because nothing is remembered, a file that
        // needed impersonation on one call is judged again on the next.
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            // Every wrapper here that impersonates and declares @Throws(IOException) passes
            // IOException's class to impersonate. Wrappers whose Files method declares no checked
            // exception use the overload without a class argument.
            impersonate(IOException::class.java) { Files.newInputStream(path, *options) }
        } else {
            Files.newInputStream(path, *options)
        }
    }

    /**
     * Options are spread through unchanged. With none given, Files opens with CREATE,
     * TRUNCATE_EXISTING and WRITE, so any creation or truncation happens under the chosen branch.
     * Writes made later through the stream happen after this method returns.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newOutputStream(path: Path, vararg options: OpenOption?): OutputStream {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newOutputStream(path, *options) }
        } else {
            Files.newOutputStream(path, *options)
        }
    }

    /**
     * The attributes are applied by Files only if the file is created by this open, and that
     * creation falls inside impersonate when the check is true.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newByteChannel(path: Path, options: Set<OpenOption?>, vararg attrs: FileAttribute<*>): SeekableByteChannel {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newByteChannel(path, options, *attrs) }
        } else {
            Files.newByteChannel(path, options, *attrs)
        }
    }

    /**
     * This is the vararg form of the channel opener. With no options, Files opens the channel for
     * reading.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newByteChannel(path: Path, vararg options: OpenOption?): SeekableByteChannel {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newByteChannel(path, *options) }
        } else {
            Files.newByteChannel(path, *options)
        }
    }

    /**
     * The caller iterates the entries after this returns, so only opening the directory is done
     * under impersonation. The caller must close the returned DirectoryStream.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(dir: Path): DirectoryStream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.newDirectoryStream(dir) }
        } else {
            Files.newDirectoryStream(dir)
        }
    }

    /**
     * The glob is matched against entry file names only. A malformed pattern is rejected by Files
     * with PatternSyntaxException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(dir: Path, glob: String): DirectoryStream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.newDirectoryStream(dir, glob) }
        } else {
            Files.newDirectoryStream(dir, glob)
        }
    }

    /**
     * The filter is invoked as the caller iterates, which is after impersonate has returned, not
     * during this call.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path?>): DirectoryStream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.newDirectoryStream(dir, filter) }
        } else {
            Files.newDirectoryStream(dir, filter)
        }
    }

    /**
     * Files creates the file atomically and throws FileAlreadyExistsException, an IOException,
     * when the path already exists, in either branch.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createFile(path: Path, vararg attrs: FileAttribute<*>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.createFile(path, *attrs) }
        } else {
            Files.createFile(path, *attrs)
        }
    }

    /**
     * Unlike createDirectories, this fails if the parent is missing or dir already exists.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.createDirectory(dir, *attrs) }
        } else {
            Files.createDirectory(dir, *attrs)
        }
    }

    /**
     * Only dir itself is checked. Any missing parent directories that Files creates along the way
     * are created under the branch chosen for dir.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectories(dir: Path, vararg attrs: FileAttribute<*>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.createDirectories(dir, *attrs) }
        } else {
            Files.createDirectories(dir, *attrs)
        }
    }

    /**
     * Impersonation is decided by the directory the temp file goes into, because the file's own
     * name is generated by Files only inside the call.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(dir: Path, prefix: String, suffix: String, vararg attrs: FileAttribute<*>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.createTempFile(dir, prefix, suffix, *attrs) }
        } else {
            Files.createTempFile(dir, prefix, suffix, *attrs)
        }
    }

    /**
     * With no directory there is no path to check, so this form never impersonates and the file is
     * placed in the default temporary-file directory.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(prefix: String, suffix: String, vararg attrs: FileAttribute<*>): Path {
        return Files.createTempFile(prefix, suffix, *attrs)
    }

    /**
     * As with the temp-file form, the containing directory decides the branch, since the new
     * directory's name is generated inside the call.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(dir: Path, prefix: String, vararg attrs: FileAttribute<*>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.createTempDirectory(dir, prefix, *attrs) }
        } else {
            Files.createTempDirectory(dir, prefix, *attrs)
        }
    }

    /**
     * This form takes no path, so it always calls Files directly in the default temporary-file
     * directory.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(prefix: String, vararg attrs: FileAttribute<*>): Path {
        return Files.createTempDirectory(prefix, *attrs)
    }

    /**
     * The link's own path decides impersonation. The target is stored as given, is not checked,
     * and need not exist.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createSymbolicLink(link: Path, target: Path, vararg attrs: FileAttribute<*>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(link)) {
            impersonate(IOException::class.java) { Files.createSymbolicLink(link, target, *attrs) }
        } else {
            Files.createSymbolicLink(link, target, *attrs)
        }
    }

    /**
     * Only the new link's location is checked; existing is passed through to Files as given.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createLink(link: Path, existing: Path): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(link)) {
            impersonate(IOException::class.java) { Files.createLink(link, existing) }
        } else {
            Files.createLink(link, existing)
        }
    }

    /**
     * Returns Unit, so the if is a statement here. Files throws NoSuchFileException when nothing
     * is at path, where deleteIfExists would return false.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun delete(path: Path) {
        if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.delete(path) }
        } else {
            Files.delete(path)
        }
    }

    /**
     * Returns true only when this call actually removed a file, and false when nothing was there.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun deleteIfExists(path: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.deleteIfExists(path) }
        } else {
            Files.deleteIfExists(path)
        }
    }

    /**
     * The copy impersonates when either end needs it. The || short-circuits, so target is checked
     * only if source does not need impersonation. For example, if source needs it and target does
     * not, both the read and the write run under impersonation.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(source: Path, target: Path, vararg options: CopyOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(source) || ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(
                target
            )
        ) {
            impersonate(IOException::class.java) { Files.copy(source, target, *options) }
        } else {
            Files.copy(source, target, *options)
        }
    }

    /**
     * One call covers both ends, so a single impersonated Files.move handles the source and the
     * destination together. The check order is the same as in copy.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun move(source: Path, target: Path, vararg options: CopyOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(source) || ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(
                target
            )
        ) {
            impersonate(IOException::class.java) { Files.move(source, target, *options) }
        } else {
            Files.move(source, target, *options)
        }
    }

    /**
     * Returns the link's stored target, which may be relative. Files throws NotLinkException when
     * link is not a symbolic link.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readSymbolicLink(link: Path): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(link)) {
            impersonate(IOException::class.java) { Files.readSymbolicLink(link) }
        } else {
            Files.readSymbolicLink(link)
        }
    }

    /**
     * Reports the store that holds path. The store's later queries, such as space figures, run
     * after this method has returned.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getFileStore(path: Path): FileStore {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.getFileStore(path) }
        } else {
            Files.getFileStore(path)
        }
    }

    /**
     * Only path is checked. path2 is handed to Files in whatever branch path selected.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun isSameFile(path: Path, path2: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.isSameFile(path, path2) }
        } else {
            Files.isSameFile(path, path2)
        }
    }

    /**
     * Files returns -1 when the contents are identical, and otherwise the zero-based position of
     * the first differing byte. Only path picks the branch.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun mismatch(path: Path, path2: Path): Long {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.mismatch(path, path2) }
        } else {
            Files.mismatch(path, path2)
        }
    }

    /**
     * The platform decides what counts as hidden; the wrapper only chooses the branch.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun isHidden(path: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.isHidden(path) }
        } else {
            Files.isHidden(path)
        }
    }

    /**
     * The return type is nullable because Files.probeContentType returns null when no detector can
     * determine a type.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun probeContentType(path: Path): String? {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.probeContentType(path) }
        } else {
            Files.probeContentType(path)
        }
    }

    @JvmStatic
    fun <V : FileAttributeView?> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption?): V {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.getFileAttributeView(path, type, *options) }
        } else {
            Files.getFileAttributeView(path, type, *options)
        }
    }

    /**
     * Reads all attributes of the requested type in one bulk operation under the chosen branch.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun <A : BasicFileAttributes?> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption?): A {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readAttributes(path, type, *options) }
        } else {
            Files.readAttributes(path, type, *options)
        }
    }

    /**
     * The attribute name takes the "view:name" form, where "basic" is the view used when the
     * prefix is omitted. value is passed through without checks here.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.setAttribute(path, attribute, value, *options) }
        } else {
            Files.setAttribute(path, attribute, value, *options)
        }
    }

    /**
     * Uses the same "view:name" form as setAttribute. Files throws IllegalArgumentException for an
     * unknown attribute name.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getAttribute(path: Path, attribute: String, vararg options: LinkOption?): Any {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.getAttribute(path, attribute, *options) }
        } else {
            Files.getAttribute(path, attribute, *options)
        }
    }

    /**
     * attributes is a comma-separated list, or "view:*" for every attribute of a view. The
     * returned map is keyed by attribute name.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAttributes(path: Path, attributes: String, vararg options: LinkOption?): Map<String?, Any?> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readAttributes(path, attributes, *options) }
        } else {
            Files.readAttributes(path, attributes, *options)
        }
    }

    /**
     * Files throws UnsupportedOperationException when the file store has no POSIX attribute view,
     * whichever branch runs.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getPosixFilePermissions(path: Path, vararg options: LinkOption?): Set<PosixFilePermission> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.getPosixFilePermissions(path, *options) }
        } else {
            Files.getPosixFilePermissions(path, *options)
        }
    }

    /**
     * Subject to the same POSIX-view requirement as the getter. The set is applied as given.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setPosixFilePermissions(path: Path, perms: Set<PosixFilePermission>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.setPosixFilePermissions(path, perms) }
        } else {
            Files.setPosixFilePermissions(path, perms)
        }
    }

    /**
     * Options such as NOFOLLOW_LINKS are spread through, so a symbolic link's own owner can be
     * read.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getOwner(path: Path, vararg options: LinkOption?): UserPrincipal {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.getOwner(path, *options) }
        } else {
            Files.getOwner(path, *options)
        }
    }

    /**
     * This always follows symbolic links, because Files.setOwner takes no link options.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setOwner(path: Path, owner: UserPrincipal): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.setOwner(path, owner) }
        } else {
            Files.setOwner(path, owner)
        }
    }

    /**
     * Files reports false rather than throwing when the attributes cannot be read, so a false
     * result may also mean "could not tell".
     */
    @JvmStatic
    fun isSymbolicLink(path: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.isSymbolicLink(path) }
        } else {
            Files.isSymbolicLink(path)
        }
    }

    /**
     * By default links are followed; pass NOFOLLOW_LINKS to test the path itself.
     */
    @JvmStatic
    fun isDirectory(path: Path, vararg options: LinkOption?): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.isDirectory(path, *options) }
        } else {
            Files.isDirectory(path, *options)
        }
    }

    /**
     * This has the same false-on-error behavior from Files as isDirectory.
     */
    @JvmStatic
    fun isRegularFile(path: Path, vararg options: LinkOption?): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.isRegularFile(path, *options) }
        } else {
            Files.isRegularFile(path, *options)
        }
    }

    /**
     * Returns the stored timestamp without conversion; FileTime carries the unit.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getLastModifiedTime(path: Path, vararg options: LinkOption?): FileTime {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.getLastModifiedTime(path, *options) }
        } else {
            Files.getLastModifiedTime(path, *options)
        }
    }

    /**
     * Only the last-modified time is changed; other timestamps are left to Files.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setLastModifiedTime(path: Path, time: FileTime?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.setLastModifiedTime(path, time) }
        } else {
            Files.setLastModifiedTime(path, time)
        }
    }

    /**
     * Returns the size in bytes. A non-regular file may report a size specific to the
     * implementation.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun size(path: Path): Long {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.size(path) }
        } else {
            Files.size(path)
        }
    }

    /**
     * exists and notExists can both return false when Files cannot determine existence, for
     * example when access is denied, so notExists is not the same as !exists.
     */
    @JvmStatic
    fun exists(path: Path, vararg options: LinkOption?): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.exists(path, *options) }
        } else {
            Files.exists(path, *options)
        }
    }

    @JvmStatic
    fun notExists(path: Path, vararg options: LinkOption?): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.notExists(path, *options) }
        } else {
            Files.notExists(path, *options)
        }
    }

    /**
     * Files performs the access check at call time. The answer can be stale by the time the file
     * is opened.
     */
    @JvmStatic
    fun isReadable(path: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.isReadable(path) }
        } else {
            Files.isReadable(path)
        }
    }

    @JvmStatic
    fun isWritable(path: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.isWritable(path) }
        } else {
            Files.isWritable(path)
        }
    }

    @JvmStatic
    fun isExecutable(path: Path): Boolean {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate { Files.isExecutable(path) }
        } else {
            Files.isExecutable(path)
        }
    }

    /**
     * Files.walkFileTree is synchronous, so when start needs impersonation every visitor callback
     * also runs inside the impersonate block. Paths below start are not checked on their own. A
     * maxDepth of 0 visits only start.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walkFileTree(
        start: Path,
        options: Set<FileVisitOption?>,
        maxDepth: Int,
        visitor: FileVisitor<in Path?>
    ): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(start)) {
            impersonate(IOException::class.java) { Files.walkFileTree(start, options, maxDepth, visitor) }
        } else {
            Files.walkFileTree(start, options, maxDepth, visitor)
        }
    }

    /**
     * This is equivalent to the four-argument form with no options and unlimited depth, and
     * impersonation is chosen the same way.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walkFileTree(start: Path, visitor: FileVisitor<in Path?>): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(start)) {
            impersonate(IOException::class.java) { Files.walkFileTree(start, visitor) }
        } else {
            Files.walkFileTree(start, visitor)
        }
    }

    /**
     * Decoding happens as the caller reads, after this returns. Bytes invalid in cs raise
     * MalformedInputException at that point.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedReader(path: Path, cs: Charset): BufferedReader {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newBufferedReader(path, cs) }
        } else {
            Files.newBufferedReader(path, cs)
        }
    }

    /**
     * Files decodes as UTF-8 in this form.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedReader(path: Path): BufferedReader {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newBufferedReader(path) }
        } else {
            Files.newBufferedReader(path)
        }
    }

    /**
     * Only opening the file is inside the chosen branch; writes and the final flush happen through
     * the returned writer.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedWriter(path: Path, cs: Charset, vararg options: OpenOption?): BufferedWriter {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newBufferedWriter(path, cs, *options) }
        } else {
            Files.newBufferedWriter(path, cs, *options)
        }
    }

    /**
     * Files encodes as UTF-8 here, with the same default open options as newOutputStream.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedWriter(path: Path, vararg options: OpenOption?): BufferedWriter {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.newBufferedWriter(path, *options) }
        } else {
            Files.newBufferedWriter(path, *options)
        }
    }

    /**
     * Only target is checked. The whole input stream is read inside the impersonate call when it
     * applies. Files fails with FileAlreadyExistsException unless REPLACE_EXISTING is given.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(input: InputStream, target: Path, vararg options: CopyOption?): Long {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(target)) {
            impersonate(IOException::class.java) { Files.copy(input, target, *options) }
        } else {
            Files.copy(input, target, *options)
        }
    }

    /**
     * Only source is checked. Every byte is written to output inside the chosen branch, and output
     * is left open.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copy(source: Path, output: OutputStream): Long {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(source)) {
            impersonate(IOException::class.java) { Files.copy(source, output) }
        } else {
            Files.copy(source, output)
        }
    }

    /**
     * The whole file is loaded in one array. Files throws OutOfMemoryError when the array cannot
     * be allocated, for example for files over 2 GB.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAllBytes(path: Path): ByteArray {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readAllBytes(path) }
        } else {
            Files.readAllBytes(path)
        }
    }

    /**
     * Decodes as UTF-8. Malformed input raises MalformedInputException instead of being replaced.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readString(path: Path): String {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readString(path) }
        } else {
            Files.readString(path)
        }
    }

    /**
     * This is the explicit-charset form, with the same branch rule.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readString(path: Path, cs: Charset?): String {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readString(path, cs) }
        } else {
            Files.readString(path, cs)
        }
    }

    /**
     * Line terminators \n, \r and \r\n are stripped. An empty file yields an empty list.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAllLines(path: Path, cs: Charset): List<String?> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readAllLines(path, cs) }
        } else {
            Files.readAllLines(path, cs)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readAllLines(path: Path): List<String?> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.readAllLines(path) }
        } else {
            Files.readAllLines(path)
        }
    }

    /**
     * With no options, Files creates the file or truncates an existing one before writing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, bytes: ByteArray, vararg options: OpenOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.write(path, bytes, *options) }
        } else {
            Files.write(path, bytes, *options)
        }
    }

    /**
     * Files writes each element followed by the system line separator, so an empty iterable yields
     * an empty file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, lines: Iterable<CharSequence?>, cs: Charset?, vararg options: OpenOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.write(path, lines, cs, *options) }
        } else {
            Files.write(path, lines, cs, *options)
        }
    }

    /**
     * This is the UTF-8 form of the lines writer.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, lines: Iterable<CharSequence?>, vararg options: OpenOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.write(path, lines, *options) }
        } else {
            Files.write(path, lines, *options)
        }
    }

    /**
     * Encodes as UTF-8. Characters that cannot be encoded cause an exception rather than
     * substitution.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeString(path: Path, csq: CharSequence?, vararg options: OpenOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.writeString(path, csq, *options) }
        } else {
            Files.writeString(path, csq, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeString(path: Path, csq: CharSequence?, cs: Charset?, vararg options: OpenOption?): Path {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.writeString(path, csq, cs, *options) }
        } else {
            Files.writeString(path, csq, cs, *options)
        }
    }

    /**
     * The stream is populated lazily, so only opening the directory is inside impersonate. The
     * caller must close the stream to release the directory handle.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun list(dir: Path): Stream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(dir)) {
            impersonate(IOException::class.java) { Files.list(dir) }
        } else {
            Files.list(dir)
        }
    }

    /**
     * Traversal happens as the caller consumes the stream, after impersonate has returned; only
     * the opening of start is covered. A maxDepth of 0 yields just start.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walk(start: Path, maxDepth: Int, vararg options: FileVisitOption?): Stream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(start)) {
            impersonate(IOException::class.java) { Files.walk(start, maxDepth, *options) }
        } else {
            Files.walk(start, maxDepth, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun walk(start: Path, vararg options: FileVisitOption?): Stream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(start)) {
            impersonate(IOException::class.java) { Files.walk(start, *options) }
        } else {
            Files.walk(start, *options)
        }
    }

    /**
     * matcher is called with each path and its attributes during stream consumption, outside the
     * impersonate call.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun find(
        start: Path,
        maxDepth: Int,
        matcher: BiPredicate<Path?, BasicFileAttributes?>?,
        vararg options: FileVisitOption?
    ): Stream<Path> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(start)) {
            impersonate(IOException::class.java) { Files.find(start, maxDepth, matcher, *options) }
        } else {
            Files.find(start, maxDepth, matcher, *options)
        }
    }

    /**
     * Lines are read lazily while the stream is consumed, and the stream must be closed to release
     * the file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun lines(path: Path, cs: Charset): Stream<String> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.lines(path, cs) }
        } else {
            Files.lines(path, cs)
        }
    }

    /**
     * This is the UTF-8 form. As with the charset form, only opening the file runs under the
     * chosen branch.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun lines(path: Path): Stream<String> {
        return if (ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(path)) {
            impersonate(IOException::class.java) { Files.lines(path) }
        } else {
            Files.lines(path)
        }
    }
}
