/*
 * Writes files as an impersonated user, in the same way as ImpersonationAwareFileInputStream. The
 * private constructors are reachable only through the companion create functions. These run the
 * constructor inside Impersonation.impersonate with FileNotFoundException::class.java, so the open
 * happens under impersonation. Every write overload and close then runs the FileOutputStream call
 * inside Impersonation.impersonate with IOException::class.java. ImpersonationAwareFileFactory
 * returns these from createFileOutputStream when the path needs impersonation.
 */
package com.renrilin.os.file

import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic

class ImpersonationAwareFileOutputStream : FileOutputStream {
    private constructor(name: String) : super(name)
    /**
     * With append false, the superclass truncates an existing file; with append true, writes go to
     * its end. Either way, this happens inside the impersonated create.
     */
    private constructor(name: String, append: Boolean) : super(name, append)
    private constructor(file: File) : super(file)
    private constructor(file: File, append: Boolean) : super(file, append)
    private constructor(fdObj: FileDescriptor) : super(fdObj)

    override fun write(b: Int) {
        Impersonation.impersonate(IOException::class.java) { super.write(b) }
    }

    override fun write(b: ByteArray) {
        Impersonation.impersonate(IOException::class.java) { super.write(b) }
    }

    override fun write(
        b: ByteArray,
        off: Int,
        len: Int,
    ) {
        Impersonation.impersonate(IOException::class.java) { super.write(b, off, len) }
    }

    override fun close() {
        Impersonation.impersonate(IOException::class.java) { super.close() }
    }

    companion object {
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(name: String): ImpersonationAwareFileOutputStream =
            Impersonation.impersonate(FileNotFoundException::class.java) {
                ImpersonationAwareFileOutputStream(name)
            }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(
            name: String,
            append: Boolean,
        ): ImpersonationAwareFileOutputStream = Impersonation.impersonate(FileNotFoundException::class.java) {
            ImpersonationAwareFileOutputStream(name, append)
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(file: File): ImpersonationAwareFileOutputStream =
            Impersonation.impersonate(FileNotFoundException::class.java) {
                ImpersonationAwareFileOutputStream(file)
            }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(
            file: File,
            append: Boolean,
        ): ImpersonationAwareFileOutputStream = Impersonation.impersonate(FileNotFoundException::class.java) {
            ImpersonationAwareFileOutputStream(file, append)
        }

        /**
         * A descriptor create opens nothing new and, unlike the other factories, passes no
         * exception class to Impersonation.impersonate.
         */
        @JvmStatic
        fun create(fdObj: FileDescriptor): ImpersonationAwareFileOutputStream =
            Impersonation.impersonate {
                ImpersonationAwareFileOutputStream(fdObj)
            }
    }
}
