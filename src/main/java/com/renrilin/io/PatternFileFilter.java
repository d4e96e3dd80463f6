/*
 * Accepts files whose name or absolute path fully matches a regex, optionally limited to regular
 * files or to directories. The option methods return this, so they chain before the filter is
 * used.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternFileFilter implements FileFilter {

    private boolean filesOnly = false;
    private boolean dirsOnly = false;
    private boolean nameOnly = false;
    private final Pattern pattern;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public PatternFileFilter(String patternRegex) {
        this.pattern = Pattern.compile(patternRegex);
    }

    public PatternFileFilter nameOnly() {
        this.nameOnly = true;
        return this;
    }

    /**
     * dirsOnly and filesOnly clear each other, so the last one called wins.
     */
    public PatternFileFilter dirsOnly() {
        this.dirsOnly = true;
        this.filesOnly = false;
        return this;
    }

    public PatternFileFilter filesOnly() {
        this.filesOnly = true;
        this.dirsOnly = false;
        return this;
    }

    @Override
    public boolean accept(File f) {
        if (filesOnly && !f.isFile()) {
            return false;
        }
        if (dirsOnly && !f.isDirectory()) {
            return false;
        }
        String testString = nameOnly ? f.getName() : fileUtilityService.fixSeparators(f.getAbsolutePath());
        // matches() needs the whole string to match: ".*\.txt" accepts "a.txt" but not
        // "a.txt.bak".
        return pattern.matcher(testString).matches();
    }
}
