/*
 * Compares Paths through their compare-path strings, choosing exact or case-insensitive ordering
 * for each pair, and derives a lowercase hash to go with it.
 */
package com.renrilin.io.path;

import java.util.Locale;

/**
 * Orders and compares {@link Path}s by their compare paths. The comparison ignores case unless both paths are case
 * sensitive; hash codes ignore case always, so they agree with either kind of equality.
 */
public final class PathComparator {

  private PathComparator() {
  }

  public static int compare(final Path a, final Path b) {
    final String pathA = a.getComparePath();
    final String pathB = b.getComparePath();
    // Both must be case sensitive for an exact compare: "/A" against "/a" gives 0 when either is
    // not, and 'A' - 'a' = -32 when both are.
    if (a.isCaseSensitive() && b.isCaseSensitive()) {
      return pathA.compareTo(pathB);
    }
    return pathA.compareToIgnoreCase(pathB);
  }

  public static boolean compareEquality(final Path a, final Path b) {
    return compare(a, b) == 0;
  }

  public static int getHashCode(final Path path) {
    return path.getComparePath().toLowerCase(Locale.ROOT).hashCode();
  }
}
