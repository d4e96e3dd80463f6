package com.renrilin.os.mac.metadata;

import com.renrilin.io.FileUtilityService;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.net.URI;

/**
 * A path ending in "/..namedfork/rsrc" addresses a file's resource fork. The actual file is the
 * path with that suffix removed.
 */
public class ResourceForkFile extends ResourceFile {

	private static final long serialVersionUID = 3387516965270544955L;
	
	private static final String PSEUDOPATH_EXT = ".namedfork_rsrc";
	protected static FileUtilityService fileUtilityService = new FileUtilityService();
	
	/**
	 * Creates a new <code>ResourceForkFile</code> instance for the given pathname, which denotes a file's resource fork.
	 * (For writing, see: ResourceForkFile.getSafeOutputFile())
	 *
	 * @param pathname A pathname string
	 */
	public ResourceForkFile(String pathname) {
		super(pathname);
	}

	/**
	 * Creates a new <code>ResourceForkFile</code> instance from a parent pathname string and a child pathname string. See
	 * ResourceForkFile(String pathname) for details.
	 *
	 * @param parent The parent pathname string
	 * @param child The child pathname string
	 */
	public ResourceForkFile(String parent, String child) {
		super(parent, child);
	}

	/**
	 * Creates a new <code>ResourceForkFile</code> instance from a parent abstract pathname and a child pathname string. See
	 * ResourceForkFile(String pathname) for details.
	 *
	 * @param parent The parent abstract pathname
	 * @param child The child pathname string
	 */
	public ResourceForkFile(File parent, String child) {
		super(parent, child);
	}

	/**
	 * Creates a new <code>ResourceForkFile</code> instance from the given <tt>file:</tt> URI.  See
	 * ResourceForkFile(String pathname) for details.
	 *
	 * @param uri A <tt>file:</tt> URI
	 */
	public ResourceForkFile(URI uri) {
		super(uri);
	}

	/**
	 * Returns the name string. The name string will be the name of the actual
	 * underlying file with the path extension "/..namedfork/rsrc" appended
	 *
	 * @return The name string of this abstract pathname
	 */
	@Override
	public String getName() {
		// The name keeps the fork suffix, slash included. For example, "b.txt/..namedfork/rsrc".
		return getActualFile().getName() + "/..namedfork/rsrc";
	}
	
	/**
	 * Returns the parent pathname of the actual underlying file.
	 *
	 * @return The pathname string of the actual file's parent, or <code>null</code> if it does not name a parent directory
	 */
	@Override
	public String getParent() {
        return this.getActualFile().getParent();
    }
	
	/**
	 * Returns the parent file of the actual underlying file (ie, without the resource fork extension)
	 *
	 * @return A <code>File</code> object denoting the parent of the actual file
	 *
	 */
	@Override
	public File getParentFile() {
    	return this.getActualFile().getParentFile();
    }

    /**
     * Returns a <code>File</code> with the actual path without any treatment (ie, without the resource fork extension)
     *
     * @return A <code>File</code> object whose pathname name precisely denotes the resource fork's actual file without the resource fork extension (which is the end of the pathname)
     *
     */
    @Override
    public File getActualFile() {
    	String path = super.getPath();
    	// Separators are normalised first so that the literal "/..namedfork/rsrc" can match.
    	// Everything from its first occurrence on is dropped: "/a/b.txt/..namedfork/rsrc" becomes
    	// "/a/b.txt".
    	path = fileUtilityService.fixSeparators(path);
    	int ind = path.indexOf("/..namedfork/rsrc");
    	if (ind > -1) {
    		path = path.substring(0, ind);
    	}
    	return fileUtilityService.newFile(path);
    }
    
    /**
	 * Returns a <code>File</code> with the actual file's path followed by the ".namedfork_rsrc" extension
	 *
	 * @return A <code>File</code> object whose pathname is the actual file's pathname with the ".namedfork_rsrc" extension appended
	 *
	 */
    public File getSafeOutputFile() {
    	String actualPath = getActualFile().getPath();
    	// This is a sibling path, not the fork itself. For example, "/a/b.txt" becomes
    	// "/a/b.txt.namedfork_rsrc".
    	String newPath = actualPath + PSEUDOPATH_EXT;
    	return fileUtilityService.newFile(newPath);
    }
    
    /**
     * Returns the actual file for the given safe output file, by cutting off the path from the last ".namedfork_rsrc" on
     *
     * @return A <code>File</code> object denoting the actual file, or <code>null</code> if the path has no ".namedfork_rsrc" extension
     *
     */
    public static File getActualFileFromSafeOutputFile(File outputFile) {
    	String path = outputFile.getAbsolutePath();
    	// The last occurrence is cut, so an earlier ".namedfork_rsrc" in a directory or file name
    	// is kept. The result is null when the extension is absent.
    	int lastInd = path.lastIndexOf(PSEUDOPATH_EXT);
    	if (lastInd > -1) {
    		return fileUtilityService.newFile(path.substring(0, lastInd));
    	}
    	return null;
    }
    
    /**
     * Tests whether the actual file exists and the resource fork is not empty.
     *
     * @return <code>true</code> if the actual file exists and the resource fork has a length greater than zero; <code>false</code> otherwise
     */
    @Override
    public boolean exists() {
        // An empty resource fork counts as not existing, even when the actual file exists.
        return (getActualFile().exists() && length() > 0);
    }
    /**
	 * Creates and returns a new <code>ResourceForkFile</code> instance with a pseudo pathname. See
	 * ResourceForkFile(String pathname) for details.
	 *
	 * @param file The <code>File</code> to wrap
	 * @return A new <code>ResourceForkFile</code> instance
	 */
    public static ResourceForkFile getInstance(File file) {
    	// The suffix is appended unconditionally. A path that already ends in it gets it twice.
    	return new ResourceForkFile(file.getPath() + "/..namedfork/rsrc");
	}

    public static void main(String[] args) {
    	ResourceForkFile test = ResourceForkFile.getInstance(fileUtilityService.newFile("/test.txt"));
    	fileUtilityService.log(test);
	}
    
}
