/*
 * Extends Path with metadata for one entry: whether it is a link, the running OS, a hidden flag, a
 * selection code, three exclusion flags, and the size and modification time read from disk in the
 * constructor. The File constructor asks FileStat whether the file is a symlink and always reads
 * size and time. The string constructor sets alias to false and reads size and time only when the
 * file exists. The exists flag and the other flags are set afterwards by callers.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules.SelectedCode;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public class RemotePath extends Path {

    private static final long                serialVersionUID = 1349633091292915450L;

    /**
     * Neither constructor sets this, so it reads false until setExists is called, even for a file
     * found on disk.
     */
    private boolean                          exists           = false;
    private final boolean                    alias;
    private final Os                         os;
    private boolean                          hidden;
    private SelectedCode                     selectionCode;
    private boolean                          excludedForUser  = false;
    private boolean                          excludedForSystem = false;
    private boolean                          excludedForHost;
    /**
     * Null means unknown: directories always get a null size, and the string constructor leaves
     * both fields null for a missing file.
     */
    private Long                             size;
    private Long                             modTime;

    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    public RemotePath(File file) {
        super(file);
        alias = FileStat.isSymlink(file);
        os = SystemProperties.getOs();
        // File.length and lastModified return 0 for a missing file, so this constructor yields 0
        // rather than null.
        size = isDirectory() ? null : file.length();
        modTime = file.lastModified();
    }

    public RemotePath(String safePath, boolean isDirectory) {
        super(safePath, isDirectory);
        alias = false;
        os = SystemProperties.getOs();

        File file = fileUtilityService.newFile(safePath);
        if (file.exists()) {
            size = isDirectory() ? null : file.length();
            modTime = file.lastModified();
        }
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isAlias() {
        return alias;
    }

    public Os getOs() {
        return os;
    }

    public boolean exists() {
        return exists;
    }

    public boolean isVolume() {
        // A path with no parent is always a volume and a file never is; for a directory the file
        // service decides from the compare path.
        if (getParentPath() == null) {
            return true;
        }
        if (!isDirectory()) {
            return false;
        }

        return fileUtilityService.isSafePathAVolume(getComparePath());
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public Path setSelected(boolean selected) {
        // Passing false downgrades only SELECTED to NOT_SELECTED, so any other code set through
        // setSelectionCode survives.
        if (selected) {
            selectionCode = SelectedCode.SELECTED;
        }
        // only change the selectionCode if it had been previously SELECTED.
        else if (selectionCode != null && selectionCode.equals(SelectedCode.SELECTED)) {
            selectionCode = SelectedCode.NOT_SELECTED;
        }
        return super.setSelected(selected);
    }

    public void setSelectionCode(SelectedCode selectionCode) {
        this.selectionCode = selectionCode;
        // The code must be non-null. Example: for NOT_SELECTED this calls setSelected(false),
        // which leaves the code unchanged because it is not SELECTED.
        boolean selected = this.selectionCode.equals(SelectedCode.SELECTED);
        setSelected(selected);
    }

    public SelectedCode getSelectionCode() {
        return selectionCode;
    }

    public boolean isSelectionCode(SelectedCode code) {
        // Null-safe: with no code set it returns false for every argument.
        return selectionCode != null && selectionCode.equals(code);
    }
    
    public void setExcludedForUser(boolean excludedForUser) {
        this.excludedForUser = excludedForUser;
    }

    public boolean isExcludedForUser() {
        return excludedForUser;
    }

    public void setExcludedForSystem(boolean excludedForSystem) {
        this.excludedForSystem = excludedForSystem;
    }

    public boolean isExcludedForSystem() {
        return excludedForSystem;
    }

    public boolean isExcludedForHost() {
        return excludedForHost;
    }

    public void setExcludedForHost(boolean hostSystemExcludes) {
        this.excludedForHost = hostSystemExcludes;
    }

    public Long getSize() {
        return size;
    }
    
    public Long getModTime() {
        return modTime;
    }


    @Override
    public String toString() {
        return super.toString() + ",exists=" + exists + ",alias=" + alias + ",os=" + os + ",hidden=" + hidden + ",selectionCode=" + selectionCode
                + ",excludedForHost=" + excludedForHost + ",excludedForUser=" + excludedForUser + ",excludedForSystem=" + 
                excludedForSystem;
    }

}
