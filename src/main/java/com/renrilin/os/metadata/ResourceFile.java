/*
 * Serves as the base for paths naming a file's metadata, such as a resource fork or a named
 * stream. Subclasses pick a java.io.File constructor and say which real file the metadata belongs
 * to.
 */
package com.renrilin.os.metadata;

import java.io.File;
import java.net.URI;

/**
 * A path that names metadata attached to a file (a resource fork or a named stream) rather than the file itself.
 */
public abstract class ResourceFile extends File {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors only forward to the matching File constructors, so the path given is the
	 * metadata's path.
	 */
	protected ResourceFile(String pathname) {
		super(pathname);
	}

	protected ResourceFile(String parent, String child) {
		super(parent, child);
	}

	protected ResourceFile(File parent, String child) {
		super(parent, child);
	}

	protected ResourceFile(URI uri) {
		super(uri);
	}

	/**
	 * @return the file this metadata belongs to
	 */
	public abstract File getActualFile();
}
