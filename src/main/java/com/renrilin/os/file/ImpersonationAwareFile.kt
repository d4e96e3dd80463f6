/*
 * A java.io.File whose filesystem queries and changes each run through Impersonation.impersonate,
 * so they happen with impersonation enabled on the calling thread. Path methods such as
 * getParentFile, getAbsoluteFile and getCanonicalFile are not run under impersonation. They rewrap
 * the superclass result so callers keep this type, and listFiles does the same for every entry.
 * Failures in wrapped calls reach callers as RuntimeException, except for the IOException from
 * createNewFile. deleteOnExit is not supported.
 */
package com.renrilin.os.file

import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.io.IOException
import java.net.URI

class ImpersonationAwareFile : File {

	constructor(pathname: String) : super(pathname)
	constructor(parent: String, child: String) : super(parent, child)
	constructor(parent: File, child: String) : super(parent, child)
	constructor(uri: URI) : super(uri)
	/**
	 * Copies the absolute path, so the new instance is absolute even when path was relative. The
	 * rewrapping methods below all resolve to this constructor.
	 */
	constructor(path: File) : super(path.absolutePath)

	override fun getParentFile(): ImpersonationAwareFile? {
		val parentFile = super.getParentFile()
		// Example: the parent of a relative "a/b" comes back as "a" resolved against the working
		// directory, not as the relative "a". The result is null when super has no parent, such as
		// for a root or a bare file name.
		return if(parentFile == null) null else ImpersonationAwareFile(parentFile)
	}

	override fun getAbsoluteFile(): ImpersonationAwareFile {
		return ImpersonationAwareFile(super.getAbsoluteFile())
	}

	override fun getCanonicalFile(): ImpersonationAwareFile {
		return ImpersonationAwareFile(super.getCanonicalFile())
	}

	/**
	 * In each wrapped query, a failure to enable impersonation raises a RuntimeException instead
	 * of returning false or zero.
	 */
	override fun canRead(): Boolean {
		return Impersonation.impersonate { super.canRead() }
	}

	override fun canWrite(): Boolean {
		return Impersonation.impersonate { super.canWrite() }
	}

	override fun exists(): Boolean {
		return Impersonation.impersonate { super.exists() }
	}

	override fun isDirectory(): Boolean {
		return Impersonation.impersonate { super.isDirectory() }
	}

	override fun isFile(): Boolean {
		return Impersonation.impersonate { super.isFile() }
	}

	override fun isHidden(): Boolean {
		return Impersonation.impersonate { super.isHidden() }
	}

	override fun lastModified(): Long {
		return Impersonation.impersonate { super.lastModified() }
	}

	override fun length(): Long {
		return Impersonation.impersonate { super.length() }
	}

	override fun createNewFile(): Boolean {
		// An IOException from super.createNewFile is rethrown unchanged, so callers can catch it
		// as File declares. Other failures follow Impersonation's unwrapping rules.
		return Impersonation.impersonate(IOException::class.java) { super.createNewFile() }
	}

	override fun delete(): Boolean {
		return Impersonation.impersonate { super.delete() }
	}

	override fun deleteOnExit() {
		// Always throws, so no deletion at exit is ever registered.
		throw RuntimeException("Not Implemented")
	}

	override fun list(): Array<String>? {
		return Impersonation.impersonate { super.list() }
	}

	override fun list(filter: FilenameFilter?): Array<String>? {
		return Impersonation.impersonate { super.list(filter) }
	}

	override fun listFiles(): Array<ImpersonationAwareFile>? {
		// The conversion runs inside the impersonated block. A null from super, which File returns
		// for a non-directory or an I/O error, stays null.
		return Impersonation.impersonate { listFiles(super.listFiles()) }
	}

	override fun listFiles(filter: FilenameFilter?): Array<ImpersonationAwareFile>? {
		return Impersonation.impersonate { listFiles(super.listFiles(filter)) }
	}

	override fun listFiles(filter: FileFilter?): Array<ImpersonationAwareFile>? {
		return Impersonation.impersonate { listFiles(super.listFiles(filter)) }
	}

	private fun listFiles(files: Array<File>?): Array<ImpersonationAwareFile>? {
		if(files == null) return null
		// Each entry is rebuilt from its absolute path, so the entries are absolute even when this
		// directory's path is relative.
		return Array(files.size) { ImpersonationAwareFile(files[it]) }
	}

	override fun mkdir(): Boolean {
		return Impersonation.impersonate { super.mkdir() }
	}

	override fun mkdirs(): Boolean {
		return Impersonation.impersonate { super.mkdirs() }
	}

	override fun renameTo(destination: File): Boolean {
		return Impersonation.impersonate { super.renameTo(destination) }
	}

	override fun setLastModified(time: Long): Boolean {
		return Impersonation.impersonate { super.setLastModified(time) }
	}

	override fun setReadOnly(): Boolean {
		return Impersonation.impersonate { super.setReadOnly() }
	}

	override fun setWritable(writable: Boolean, ownerOnly: Boolean): Boolean {
		return Impersonation.impersonate { super.setWritable(writable, ownerOnly) }
	}

	override fun setWritable(writable: Boolean): Boolean {
		return Impersonation.impersonate { super.setWritable(writable) }
	}

	override fun setReadable(readable: Boolean, ownerOnly: Boolean): Boolean {
		return Impersonation.impersonate { super.setReadable(readable, ownerOnly) }
	}

	override fun setReadable(readable: Boolean): Boolean {
		return Impersonation.impersonate { super.setReadable(readable) }
	}

	override fun setExecutable(executable: Boolean, ownerOnly: Boolean): Boolean {
		return Impersonation.impersonate { super.setExecutable(executable, ownerOnly) }
	}

	override fun setExecutable(executable: Boolean): Boolean {
		return Impersonation.impersonate { super.setExecutable(executable) }
	}

	override fun canExecute(): Boolean {
		return Impersonation.impersonate { super.canExecute() }
	}

	override fun getTotalSpace(): Long {
		return Impersonation.impersonate { super.getTotalSpace() }
	}

	override fun getFreeSpace(): Long {
		return Impersonation.impersonate { super.getFreeSpace() }
	}

	override fun getUsableSpace(): Long {
		return Impersonation.impersonate { super.getUsableSpace() }
	}
}
