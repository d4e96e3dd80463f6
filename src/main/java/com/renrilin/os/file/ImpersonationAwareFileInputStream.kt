/*
 * Opens and reads files as an impersonated user. The private constructors are reachable only
 * through the companion create functions, which build the stream inside Impersonation.impersonate,
 * so the file is opened under impersonation. Each later read, skip, available and close override
 * also runs the matching FileInputStream call inside Impersonation.impersonate, passing
 * IOException::class.java with the block. ImpersonationAwareFileFactory returns these when
 * isWindowsRootInstallAndRequiresImpersonation reports true for the path.
 */
package com.renrilin.os.file

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.jvm.JvmStatic

class ImpersonationAwareFileInputStream : FileInputStream {
    private constructor(name: String) : super(name)
    private constructor(file: File) : super(file)
    /**
     * Wrapping an existing descriptor opens no file. Its create still builds the stream inside
     * Impersonation.impersonate, but passes no exception class.
     */
    private constructor(fdObj: FileDescriptor) : super(fdObj)

    override fun read(): Int {
        return Impersonation.impersonate(IOException::class.java) { super.read() }
    }

    override fun read(b: ByteArray): Int {
        return Impersonation.impersonate(IOException::class.java) { super.read(b) }
    }

    override fun read(
        b: ByteArray,
        off: Int,
        len: Int,
    ): Int {
        return Impersonation.impersonate(IOException::class.java) { super.read(b, off, len) }
    }

    override fun readAllBytes(): ByteArray {
        return Impersonation.impersonate(IOException::class.java) { super.readAllBytes() }
    }

    override fun readNBytes(len: Int): ByteArray {
        return Impersonation.impersonate(IOException::class.java) { super.readNBytes(len) }
    }

    override fun skip(n: Long): Long {
        return Impersonation.impersonate(IOException::class.java) { super.skip(n) }
    }

    override fun available(): Int {
        return Impersonation.impersonate(IOException::class.java) { super.available() }
    }

    /**
     * Close is wrapped too, so the handle is released under the same impersonation as the open and
     * the reads.
     */
    override fun close() {
        Impersonation.impersonate(IOException::class.java) { super.close() }
    }

    companion object {
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(name: String): ImpersonationAwareFileInputStream =
            Impersonation.impersonate(FileNotFoundException::class.java) {
                ImpersonationAwareFileInputStream(name)
            }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(file: File): ImpersonationAwareFileInputStream =
            Impersonation.impersonate(FileNotFoundException::class.java) {
                ImpersonationAwareFileInputStream(file)
            }

        @JvmStatic
        fun create(fdObj: FileDescriptor): ImpersonationAwareFileInputStream =
            Impersonation.impersonate {
                ImpersonationAwareFileInputStream(fdObj)
            }
    }
}
