/*
 * Opens a RandomAccessFile and runs each overridden read, write, seek, length and close call
 * inside Impersonation.impersonate, passing the checked exception type that call declares. Both
 * constructors are private, so instances come only from the create factories. The file is opened
 * inside the superclass constructor, so construction is wrapped as well.
 */
package com.renrilin.os.file

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

class ImpersonationAwareRandomAccessFile : RandomAccessFile {

  companion object {
    /**
     * Building the object inside impersonate is what puts the open under it; a failed open
     * surfaces as FileNotFoundException.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun create(name: String, mode: String): ImpersonationAwareRandomAccessFile {
      return Impersonation.impersonate(FileNotFoundException::class.java) { ImpersonationAwareRandomAccessFile(name, mode) }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun create(file: File, mode: String): ImpersonationAwareRandomAccessFile {
      return Impersonation.impersonate(FileNotFoundException::class.java) { ImpersonationAwareRandomAccessFile(file, mode) }
    }
  }

  /**
   * Private so that no file is opened outside impersonate.
   */
  @Throws(FileNotFoundException::class)
  private constructor(name: String, mode: String) : super(name, mode)

  @Throws(FileNotFoundException::class)
  private constructor(file: File, mode: String) : super(file, mode)

  @Throws(IOException::class)
  override fun read(): Int {
    return Impersonation.impersonate<Int, IOException>(IOException::class.java) { super.read() }
  }

  @Throws(IOException::class)
  override fun read(b: ByteArray, off: Int, len: Int): Int {
    // As in RandomAccessFile, returns -1 at end of file, otherwise the count read, at most len.
    return Impersonation.impersonate<Int, IOException>(IOException::class.java) { super.read(b, off, len) }
  }

  @Throws(IOException::class)
  override fun read(b: ByteArray): Int {
    return Impersonation.impersonate<Int, IOException>(IOException::class.java) { super.read(b) }
  }

  @Throws(IOException::class)
  override fun skipBytes(n: Int): Int {
    // May skip fewer than n bytes, and skips none when n is zero or negative.
    return Impersonation.impersonate<Int, IOException>(IOException::class.java) { super.skipBytes(n) }
  }

  @Throws(IOException::class)
  override fun write(b: Int) {
    return Impersonation.impersonate(IOException::class.java) { super.write(b) }
  }

  @Throws(IOException::class)
  override fun write(b: ByteArray) {
    return Impersonation.impersonate(IOException::class.java) { super.write(b) }
  }

  @Throws(IOException::class)
  override fun write(b: ByteArray, off: Int, len: Int) {
    return Impersonation.impersonate(IOException::class.java) { super.write(b, off, len) }
  }

  @Throws(IOException::class)
  override fun getFilePointer(): Long = Impersonation.impersonate<Long, IOException>(IOException::class.java) { super.getFilePointer() }

  @Throws(IOException::class)
  override fun seek(pos: Long) {
    // Seeking past the end does not grow the file; only a later write does.
    return Impersonation.impersonate(IOException::class.java) { super.seek(pos) }
  }

  @Throws(IOException::class)
  override fun length(): Long = Impersonation.impersonate<Long, IOException>(IOException::class.java) { super.length() }

  /**
   * Shrinking below the file pointer moves the pointer to newLength.
   */
  @Throws(IOException::class)
  override fun setLength(newLength: Long) = Impersonation.impersonate(IOException::class.java) { super.setLength(newLength) }

  @Throws(IOException::class)
  override fun close() = Impersonation.impersonate(IOException::class.java) { super.close() }
}
