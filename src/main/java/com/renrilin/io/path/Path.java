package com.renrilin.io.path;

import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This class represents some common aspects of everything both Paths and VersionedPaths
 * have in common.
 */
public class Path implements Serializable, Comparable<Path> {

  private static final long serialVersionUID = -6684947321471190618L;

  @Deprecated
  protected static final String TYPE_WATCH = "w";
  @Deprecated
  protected static final String TYPE_NOWATCH = "n";
  /**
   * The default is watch. setWatchToDefault restores it.
   */
  public static final String TYPE_DEFAULT = TYPE_WATCH;

  /*
   * This is the compare path, not the history path. So windows paths
   * will have forward slashes not backslashes.
   *
   * All paths that are directories will have a trailing slash. Otherwise
   * they will never have one.
   */
  protected final String path;
  private final Boolean directory;

  protected String type = TYPE_DEFAULT;
  protected boolean selected = true;
  // An "undetermined" path is treated as a possible parent of anything below it,
  // even when it does not carry a trailing slash.
  protected boolean undetermined;

  private static final Logger log = LoggerFactory.getLogger(Path.class);
  protected static FileUtilityService fileUtilityService = new FileUtilityService();

  @Deprecated
  protected PlanUid planUid;

  /**
   * New instances use forward slash path separators internally despite the operating system.
   * Those using the history path will need to fix separators on windows.
   *
   * @param file Generate an instance of path from the given file.
   *
   * @deprecated Do not use this constructor because it performs IO. Set the directory flag yourself.
   */
  @Deprecated
  public Path(final File file) {
    // Performs IO to decide the directory flag.
    this(file, fileUtilityService.isDirectory(file));
  }

  public Path(final File file, final boolean isDirectory) {
    this(file.getPath(), isDirectory);
  }

  /**
   *
   * New instances use forward slash path separators internally despite the
   * operating system.
   * Those using the history path will need to fix separators on windows.
   *
   * @param path of the new instance
   *
   * Create a new instance of path internally storing the fixed up compare path.
   */
  public Path(final String path, final boolean directory) {
    // Separators are fixed first so the trailing-slash check sees '/'.
    this.path = getComparePath(fileUtilityService.fixSeparators(path), directory);
    // Taken from the stored string, not the argument. A path passed with a trailing slash counts
    // as a directory even when directory is false.
    this.directory = this.path.endsWith("/");
  }

  public Path(final String path, final boolean directory, final boolean isSelected) {
    this(path, directory);
    this.selected = isSelected;
  }

  /**
   * @param path The path to convert, assumes paths have a / as the separator (might already have a trailing slash).
   * @param directory true if it is a directory. If so, make sure path has a trailing slash.
   * @return If directory, append a trailing slash if missing.
   */
  public static String getComparePath(String path, final boolean directory) {
    if (directory && !path.endsWith("/")) {
      path += "/";
    }
    return path;
  }

  public String getComparePath() {
    return path;
  }

  public String getSafePath() {
    return getSafePath(path);
  }

  // Use this function for places where IO should not happen, but some path parsing should
  // occur (can't access IO resources like files though).
  public boolean isDirectory() {
    return directory != null ? directory : path.endsWith("/");
  }

  public String getName() {
    return getName(path);
  }

  /**
   * @param path - assumes compare path
   * @return the containing directory path of the given path or null if the path is at the root
   */
  public static String getParentPath(final String path) {
    String parent = null;

    final String safePath = getSafePath(path);

    // Starting at the end of the path, find the last slash. If its the only slash return /
    final int lastSlash = safePath.lastIndexOf('/');

    // "/a/b" gives "/a/" and "/a" gives "/". "/", a bare name such as "a", and a Windows root give
    // null. The parent keeps its trailing slash.
    if (safePath.length() > 1 && lastSlash > -1 && !fileUtilityService.isWindowsRoot(safePath)) {
      parent = safePath.substring(0, lastSlash + 1);
    }

    return parent;
  }

  /**
   * Get the parent path and remove any trailing slashes.
   *
   * @param path
   * @return parent of the given path without a trailing slash
   */
  public static String getSafeParentPath(final String path) {
    return getSafePath(getParentPath(path));
  }

  /**
   * @param path
   * @return name of path
   */
  public static String getName(final String path) {
    String safePath = null;
    if (fileUtilityService.isWindowsRoot(path)) {
      // A windows root is its own name
      safePath = path;
    } else {
      safePath = getSafePath(path);

      // assumes / is the separator
      final int lastSlash = safePath.lastIndexOf('/');

      if (lastSlash > -1) {
        safePath = safePath.substring(lastSlash + 1);
      }
    }

    return safePath;
  }

  /**
   * Create a new path with no trailing slash. If the path is null, return null.
   *
   * @param comparePath
   * @return a new instance of a path with no trailing slash.
   */
  public static String getSafePath(String comparePath) {
    if (comparePath == null) {
      return null;
    }
    String safePath = comparePath;
    safePath = fileUtilityService.fixSeparators(safePath);

    // Iterate until the there is no trailing slash and ensure the path is at least "/".
    // A windows root such as C:/ keeps its trailing slash.
    for (int i = safePath.length(); i > 1 && safePath.endsWith("/") && !fileUtilityService.isWindowsRoot(
        safePath); i--) {
      // The loop stops at length 1, so "/" stays "/" and "///" becomes "/". "/a//" becomes "/a".
      safePath = safePath.substring(0, i - 1);
    }

    return safePath;
  }

  public static String join(final String parentPath, final String name) {
    // With an empty or missing parent the name is returned unchanged. Otherwise the directory
    // check performs IO.
    if (!LangUtils.hasValue(parentPath)) {
      return name;
    } else {
      final File file = fileUtilityService.newFile(parentPath, name);
      final boolean isDirectory = fileUtilityService.isDirectory(file);
      return new Path(file, isDirectory).getSafePath();
    }
  }

  /**
   * @return get the parent {@link Path} for this path.  The parent is the containing
   * directory, or null if the path is on the root
   */
  public Path getParent() {
    final String parentPath = getParentPath();
    // A parent is always built as a directory, so it gets a trailing slash.
    return parentPath != null ? new Path(parentPath, true) : null;
  }

  public String getParentPath() {
    return getParentPath(path);
  }

  @Deprecated
  public FileId getFileId() {
    final String safePath = getSafePath();
    // With a plan uid set the id is plan-scoped. Otherwise it hashes the path alone.
    return planUid != null ? FileId.getFileId(planUid, safePath) : FileId.getFileId(safePath);
  }

  public String getType() {
    return type;
  }

  public boolean isSelected() {
    return selected;
  }

  public Path setSelected(final boolean selected) {
    this.selected = selected;
    if (!this.selected) {
      // Deselecting also turns watching off. Selecting again does not turn it back on.
      setWatch(false);
    }
    return this;
  }

  public boolean isWatch() {
    return TYPE_WATCH.equals(type);
  }

  public Path setWatch(final boolean watch) {
    type = watch ? TYPE_WATCH : TYPE_NOWATCH;
    return this;
  }

  public void setWatchToDefault() {
    type = TYPE_DEFAULT;
  }

  public boolean isUndetermined() {
    return undetermined;
  }

  public Path setUndetermined(final boolean undetermined) {
    this.undetermined = undetermined;
    return this;
  }

  @Deprecated
  public PlanUid getPlanUid() {
    return planUid;
  }

  @Deprecated
  public void setPlanUid(final PlanUid planUid) {
    this.planUid = planUid;
  }

  /**
   * @param that The possible child path of this path, compared with the normal case sensitivity.
   * @return true if the supplied path is contained within this path, false otherwise.
   */
  public boolean contains(final Path that) {
    return this.contains(that.getComparePath());
  }

  boolean contains(final String that) {
    return this.contains(that, false);
  }

  /**
   *
   * @param that A possible child path of this one.
   * @param caseSensitive whether the prefix comparison is case sensitive.
   *
   * @return true if this path contains the child passed in.
   */
  boolean contains(final String that, final boolean caseSensitive) {

    // If the parent is not on /Volumes/ and the child is, the parent cannot contain the child. Don't look at any more details.
    if (that.startsWith("/Volumes/") && !path.startsWith("/Volumes/")) {
      // For example, "/" does not contain "/Volumes/Disk/a".
      log.trace("Returning false for child under {}, child={} is not considered to be under parent={}",
          "/Volumes/",
          that,
          path
      );
      return false;
    }

    // A path cannot contain a longer path.
    if (path.length() <= that.length()) {
      // The contains(String) overload calls this with caseSensitive false.
      final boolean startsWithThis = caseSensitive ? that.startsWith(path)
          : StringUtils.startsWithIgnoreCase(that, path);

      // If the child starts with this path, it *might* be an exact match (equals), or within scope.
      if (startsWithThis) {

        // A directory ends in "/", so a prefix match already falls on a segment boundary. "/a/"
        // contains "/a/b", but a file "/a" does not contain "/ab".
        if (isDirectory() || path.length() == that.length()) {

          // that wouldn't have started with this if the strings were different
          return true;

        } else {
          // this is a file or undetermined folder, check to see if that is a resource fork of this path.

          if (that.indexOf("/..namedfork/rsrc") == path.length()) {
            log.trace("Identified resource fork child={} of parent={}", that, path);
            return true;
          } else if (that.charAt(path.length()) == ':') {
            // An alternate data stream of this path, e.g. "file:stream"
            log.trace("Identified alternate data stream child={} of parent={}", that, path);
            return true;
          } else if (undetermined) {

            // An "undetermined" path may really be a directory, so anything below it
            // (separated by a slash) is considered a child.
            final boolean containsUndetermined = that.startsWith(path + '/');
            if (containsUndetermined) {
              log.trace("Identified child={} of UNDETERMINED parent={}", that, path);
              return true;
            }
          }
        }
      }

    }
    return false;
  }

  public boolean isCaseSensitive() {
    return false;
  }

  @Override
  public final int compareTo(@NotNull final Path that) {
    return PathComparator.compare(this, that);
  }

  @Override
  public boolean equals(final Object that) {
    if (that != null && that instanceof Path) {
      return PathComparator.compareEquality(this, (Path) that);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return PathComparator.getHashCode(this);
  }

  public String getChecksumString() {
    // the compare path is used.
    return (selected ? "+" : "-") + path + ";" + type + (undetermined ? ", und" : "");
  }

  @Override
  public String toString() {
    // the compare path is used.
    return (selected ? "+" : "-") + path + ";" + type + (undetermined ? ", und" : "");
  }
}
