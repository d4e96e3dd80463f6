package com.renrilin.os.win.io;

import com.renrilin.io.FileUtilityService;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * A path naming an alternate data stream as "file:stream". The last colon separates the file from
 * the stream name.
 */
public class NamedStreamFile extends ResourceFile {

    static final long serialVersionUID = 6085167818120286058L;

    private static final char UNDERSCORE = '_';

    /**
     * Set only by the (pathname, length) constructor and 0 otherwise. length() returns this value
     * without querying the file system.
     */
    private long length;
    protected FileUtilityService fileUtilityService;

    public NamedStreamFile(String pathname, long length) {
        super(pathname);
        this.fileUtilityService = new FileUtilityService();
        this.length = length;
    }

    public NamedStreamFile(File parent, String child) {
        super(parent, child);
        this.fileUtilityService = new FileUtilityService();
    }

    public NamedStreamFile(String parent, String child) {
        super(parent, child);
        this.fileUtilityService = new FileUtilityService();
    }

    public NamedStreamFile(String pathname) {
        super(pathname);
        this.fileUtilityService = new FileUtilityService();
    }

    public NamedStreamFile(URI uri) {
        super(uri);
        this.fileUtilityService = new FileUtilityService();
    }

    /**
     * Returns the canonical form of this abstract pathname.
     * @throws IOException if an I/O error occurs, which is possible because the construction of the canonical pathname may
     * require filesystem queries.
     * @see File#getCanonicalPath()
     */
    @Override
    public File getCanonicalFile() throws IOException {
        // The stored length is carried over to the new instance.
        return new NamedStreamFile(getCanonicalPath(), length);
    }

    @Override
    public String getCanonicalPath() throws IOException {
        final String absolutePath = super.getAbsolutePath();
        // Uses the last colon so a drive colon stays in the file part. For example,
        // C:\d\a.txt:meta splits into C:\d\a.txt and :meta. The path must contain a colon.
        final int colonInd = absolutePath.lastIndexOf(':');
        String namePart = absolutePath.substring(0, colonInd);
        final String streamPart = absolutePath.substring(colonInd);
        final File actualFile = fileUtilityService.newFile(namePart);
        // Only the file part is canonicalized, and the stream suffix is appended unchanged.
        namePart = actualFile.getCanonicalPath();
        return namePart + streamPart;
    }

    /**
     * Returns the form of the absolute pathname
     * @see File#getAbsoluteFile()
     */
    @Override
    public File getAbsoluteFile() {
        return new NamedStreamFile(super.getAbsolutePath(), length);
    }

    /**
     * Returns the file without the alternate data stream
     */
    public File getActualFile() {
        final String absolutePath = super.getAbsolutePath();
        final int colonInd = absolutePath.lastIndexOf(':');
        final String namePart = absolutePath.substring(0, colonInd);
        return fileUtilityService.newFile(namePart);
    }

    /**
     * Returns a safe output file without the colon.
     */
    public File getSafeOutputFile() {
        // For example, C:\d\a.txt:meta becomes C:\d\a.txt_meta. Using getPath keeps relative paths
        // relative.
        String newPath = StringUtils.replaceLastInstanceOfCharacter(getPath(), ':', UNDERSCORE);
        return fileUtilityService.newFile(newPath);
    }

    @Override
    public long length() {
        return length;
    }

}
