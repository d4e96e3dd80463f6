package com.renrilin.os.file

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.RootPathsUtility
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.sun.jna.platform.win32.Shlwapi
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.Strings

/**
 * Libraries may need to use files where impersonation is required to access.
 *
 * This class should be used by libraries to return File objects for used in their libraries.
 * Clients should use this class to create File objects rather than the constructor
 */
object ImpersonationAwareFileFactory {
    private val log: Logger = LoggerFactory.getLogger(ImpersonationAwareFileFactory::class.java)

    /**
     * Evaluated once when the object is initialized, so the OS and install mode stay fixed for the
     * life of the process. Off a Windows root install every factory method here returns the plain
     * JDK type.
     */
    private val isWindowsRootInstall =
        SystemProperties.isOs(Os.Windows) &&
            SystemProperties.isRootInstall()

    /**
     * Keyed by the upper-cased root, such as "C:\". Entries are only added, never removed, so a
     * stored result for a root holds for the rest of the process. A root whose drive stays missing
     * under impersonation, or whose check threw, is not stored and is probed again on the next
     * call.
     */
    private val cachedRoots: ConcurrentMap<String, Boolean> = ConcurrentHashMap()

    @JvmStatic
    fun createFileObject(pathname: String): File {
        if (isWindowsRootInstallAndRequiresImpersonation(pathname)) {
            return ImpersonationAwareFile(pathname)
        }

        return File(pathname)
    }

    @JvmStatic
    fun createFileObject(
        parent: String?,
        child: String,
    ): File {
        // A non-empty parent alone decides, and the child is not examined. Only with a null or
        // empty parent does the child path decide, and then the result is built from the child
        // alone.
        if (!parent.isNullOrEmpty() && isWindowsRootInstallAndRequiresImpersonation(parent)) {
            return ImpersonationAwareFile(parent, child)
        }

        if (parent.isNullOrEmpty() && isWindowsRootInstallAndRequiresImpersonation(child)) {
            return ImpersonationAwareFile(child)
        }

        return File(parent, child)
    }

    @JvmStatic
    fun createFileObject(
        parent: File?,
        child: String,
    ): File {
        // we created a ImpersonationAwareFile as your parent so you must need an ImpersonationAwareFile as well
        if (parent is ImpersonationAwareFile) {
            return ImpersonationAwareFile(parent, child)
        }

        // A plain File parent is judged by its own path, as in the String overload.
        if (parent != null && isWindowsRootInstallAndRequiresImpersonation(parent.path)) {
            return ImpersonationAwareFile(parent, child)
        }

        if (parent == null && isWindowsRootInstallAndRequiresImpersonation(child)) {
            return ImpersonationAwareFile(child)
        }

        return File(parent, child)
    }

    @JvmStatic
    fun ensureFileObject(file: File?): File? {
        // Null and files that are already ImpersonationAwareFile come back unchanged, so calling
        // this repeatedly neither re-wraps nor re-checks them.
        val notImpersonationFile = file != null && file !is ImpersonationAwareFile

        if (notImpersonationFile && isWindowsRootInstallAndRequiresImpersonation(file.path)) {
            return ImpersonationAwareFile(file)
        }

        return file
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createRandomAccessFile(
        file: File,
        mode: String,
    ): RandomAccessFile {
        if (isWindowsRootInstallAndRequiresImpersonation(file.path)) {
            return ImpersonationAwareRandomAccessFile.create(file, mode)
        }

        return RandomAccessFile(file, mode)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createRandomAccessFile(
        filename: String,
        mode: String,
    ): RandomAccessFile {
        if (isWindowsRootInstallAndRequiresImpersonation(filename)) {
            return ImpersonationAwareRandomAccessFile.create(filename, mode)
        }

        return RandomAccessFile(filename, mode)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileInputStream(file: File): FileInputStream {
        if (isWindowsRootInstallAndRequiresImpersonation(file.path)) {
            return ImpersonationAwareFileInputStream.create(file)
        }

        return FileInputStream(file)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileInputStream(filename: String): FileInputStream {
        if (isWindowsRootInstallAndRequiresImpersonation(filename)) {
            return ImpersonationAwareFileInputStream.create(filename)
        }

        return FileInputStream(filename)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(filename: String): FileOutputStream {
        if (isWindowsRootInstallAndRequiresImpersonation(filename)) {
            return ImpersonationAwareFileOutputStream.create(filename)
        }

        return FileOutputStream(filename)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(
        filename: String,
        append: Boolean,
    ): FileOutputStream {
        if (isWindowsRootInstallAndRequiresImpersonation(filename)) {
            return ImpersonationAwareFileOutputStream.create(filename, append)
        }

        return FileOutputStream(filename, append)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(file: File): FileOutputStream {
        if (isWindowsRootInstallAndRequiresImpersonation(file.path)) {
            return ImpersonationAwareFileOutputStream.create(file)
        }

        return FileOutputStream(file)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(
        file: File,
        append: Boolean,
    ): FileOutputStream {
        if (isWindowsRootInstallAndRequiresImpersonation(file.path)) {
            return ImpersonationAwareFileOutputStream.create(file, append)
        }

        return FileOutputStream(file, append)
    }

    /**
     * @param path a Path for the file
     * @return true if we are running c42 as root (Local System, uid: 0) on Windows
     *      and we do not have access to the disk where the given path resides.
     *      This method makes the assumption that if we do not have access, it is on
     *      a disk we need to impersonate the console user to read.
     */
    @JvmStatic
    fun isWindowsRootInstallAndRequiresImpersonation(path: Path): Boolean {
        return isWindowsRootInstallAndRequiresImpersonation(path.toString())
    }

    @JvmStatic
    fun isWindowsRootInstallAndRequiresImpersonation(pathname: String?): Boolean {
        // if we are not running windows + privilege separation, we don't need to impersonate to access this file path
        if (!isWindowsRootInstall) {
            return false
        }

        if (pathname.isNullOrEmpty()) {
            return false
        }

        var resolvedPathName: String = pathname.removePrefix("\\\\?\\")

        // while the path has a ":" that is not the drive letter colon, cut it off from the last ":"
        // ex. C:\ -> C:\  ; C:\file:stream -> C:\file
        while (StringUtils.countMatches(resolvedPathName, ':') > 0 && !(Strings.CS.lastIndexOf(resolvedPathName, ":") == 1)) {
            // Each pass removes at least one ':', so the loop always ends. A path whose only colon
            // is at index 1 stops at once.
            resolvedPathName = StringUtils.substringBeforeLast(resolvedPathName, ":")
        }

        val rootPath = try {
            // toAbsolutePath resolves a relative name against the working directory, so "dir\file"
            // takes the root of the current drive. Invalid or rootless paths are logged and
            // treated as not needing impersonation.
            Path.of(resolvedPathName).toAbsolutePath().root
        } catch (e: InvalidPathException) {
            log.error("Could not get root path of {}", resolvedPathName, e)
            return false
        } ?: run {
            log.error("Root path of {} is null.", resolvedPathName, Thread.currentThread().stackTrace.contentToString())
            return false
        }

        // Upper-casing makes "c:\" and "C:\" share one cache entry.
        val rootPathName = rootPath.toString().uppercase(Locale.getDefault())

        if (cachedRoots.containsKey(rootPathName)) {
            // Entries are never removed, so a key seen just above still has a value here.
            return cachedRoots[rootPathName]!!
        }

        try {
            // If it is UNC than we will always need impersonation
            if (Shlwapi.INSTANCE.PathIsUNC(rootPathName)) {
                log.info("UNC path {} requires impersonation to access.", rootPathName)
                cachedRoots[rootPathName] = true
                return true
            }
        } catch (throwable: Throwable) {
            // A failure here is not cached. processException decides which throwables become false
            // and which are rethrown.
            return processException(throwable, "Shlwapi")
        }

        try {
            // Drive type 1 means the root was not found under the current identity. Any other type
            // falls through and caches false.
            val rootPathsUtility = RootPathsUtility()
            // Verify if we actually have access to disk
            // drive type 1 is DRIVE_NO_ROOT_DIR: the root path is not found
            if (rootPathsUtility.getDriveType(rootPathName) == 1) {
                // If we could not find the drive we try impersonating to the user to see if that solves our issue
                val driveType = Impersonation.impersonate { rootPathsUtility.getDriveType(rootPathName) }

                // if, when running impersonation, we found the disk (and we couldn't find it before),
                // then we know we are on a network drive. If we can't find the disk while running impersonation,
                // then it does not exist so return false.
                if (driveType != 1) {
                    log.info("Drive {} requires impersonation to access.", rootPathName)
                    cachedRoots[rootPathName] = true
                    return true
                }

                // Not cached, so a drive missing even under impersonation is probed again on every
                // call and is picked up once it appears.
                return false
            }
        } catch (throwable: Throwable) {
            return processException(throwable, "Kernel32")
        }

        // Reached only when the root was found without impersonation.
        cachedRoots[rootPathName] = false
        return false
    }

    @JvmStatic
    private fun processException(
        throwable: Throwable,
        library: String,
    ): Boolean {
        val errorMessage = "CRITICAL: Windows library $library is not loaded on this platform."
        // Linkage failures, which the comment below ties to loading Windows libraries on Linux,
        // are logged and read as "no impersonation needed". Other Errors are swallowed only when
        // their message names an unsupported OS platform. Everything else, including any
        // Exception, is rethrown.
        when (throwable) {
            // Linux systems do not allow error loads of non-Linux libraries
            is NoClassDefFoundError,
            is ExceptionInInitializerError,
            is UnsatisfiedLinkError,
            is LinkageError,
            -> {
                log.error(errorMessage, throwable)
                return false
            }
            // We need to distinguished between some kind of error we are trying to load a windows library on Linux
            // vs an error that actual failure has occurred
            is Error -> {
                if (!throwable.message.isNullOrEmpty() && throwable.message?.contains("not a supported OS platform") == true) {
                    log.error(errorMessage, throwable)
                    return false
                } else {
                    throw throwable
                }
            }

            else -> throw throwable
        }
    }
}
