package com.renrilin.io.exclusions.v2;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;
import com.google.gson.JsonArray;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A collection of {@link AExclusion}s.
 *
 */
public class ExclusionList {

  private static final Logger log = LoggerFactory.getLogger(ExclusionList.class);
  /**
   * Kept as a TreeSet, so AExclusion ordering decides iteration order and duplicates. The static
   * helpers in this class replace its contents in place.
   */
  final Set<AExclusion> exclusions;

  public Set<AExclusion> getExclusions() {
    // Returns a copy. Changes to the returned set do not reach this list.
    return new TreeSet<>(exclusions);
  }

  public ExclusionList() {
    this(Set.of());
  }

  public ExclusionList(final Set<AExclusion> exclusions) {
    // Copies the argument, so later changes to the caller's set are not seen here.
    this.exclusions = new TreeSet<>(exclusions);
  }

  public void addExclusion(final AExclusion exclusion) {
    exclusions.add(exclusion);
  }

  public void removeExclusion(final AExclusion exclusion) {
    exclusions.remove(exclusion);
  }

  /**
   * Examine the supplied {@link ExclusionList} to find exclusions that
   * share the same type and os restriction. If any are found,
   * combine the patterns in a single pattern that matches the patterns of the
   * combined exclusions, delete the originals, and add the combined pattern to
   * the new list.
   */
  static void aggregatePatterns(final ExclusionList list) {
    // The list ends up holding only RegExExclusions plus one combined exclusion for each class and
    // restriction pair that had values. Exclusions of any other class, or with any other
    // restriction, are not carried over.
    log.debug("Aggregating patterns for ExclusionList {}", list);
    // We'll build a list of aggregated exclusions to add back in at the end
    final Set<AExclusion> newExclusions = new HashSet<>();

    // We can't aggregate RegExExclusions, but we should add them back to the new
    // list.
    final Set<AExclusion> regExExclusions = list.getAllExclusionsOfClass(RegExExclusion.class);
    newExclusions.addAll(regExExclusions);

    // Types of exclusions that can be aggregated. The parameter must be the same
    // for each constructor.
    final Set<Class<? extends AExclusion>> exclusionClasses = new HashSet<>(3);
    exclusionClasses.add(ContainsExclusion.class);
    exclusionClasses.add(ExtensionExclusion.class);
    exclusionClasses.add(StartsWithExclusion.class);

    // Defines the os restrictions for which we are looking to aggregate
    // exclusions
    final Set<Optional<Os>> osRestrictions = new HashSet<>(4);
    osRestrictions.add(Optional.of(Os.Windows));
    osRestrictions.add(Optional.of(Os.Macintosh));
    osRestrictions.add(Optional.of(Os.Linux));
    osRestrictions.add(Optional.empty());

    for (final Optional<Os> osRestriction : osRestrictions) {
      for (final Class<? extends AExclusion> exclusionClass : exclusionClasses) {
        Constructor<? extends AExclusion> constructor;
        try {
          // Each aggregatable class needs a public (String, Optional) constructor. If it has none,
          // the class is skipped and its exclusions are left out of the rebuilt list.
          constructor = exclusionClass.getConstructor(String.class, Optional.class);
        } catch (final NoSuchMethodException noSuchMethodException) {
          log.warn("Unable to find constructor for class {}: {}", exclusionClass.getSimpleName(), noSuchMethodException.getMessage());
          continue;
        }

        // These are the raw exclusion values, not their regexes. The TreeSet drops duplicates and
        // sorts the values, so the same inputs always give the same combined pattern.
        final Set<String> commonPatterns = list.getExclusionPatternsByClassAndOsRestriction(exclusionClass, osRestriction);
        final StringBuilder combinedPattern = new StringBuilder();

        // A single value is quoted without a group, e.g. "tmp" gives \Qtmp\E. Two values "a" and
        // "b" give (\Qa\E|\Qb\E).
        if (commonPatterns.size() == 1) {
          combinedPattern.append(list.escapeRegEx(commonPatterns.toArray()[0].toString()));
        } else if (commonPatterns.size() > 1) {
          combinedPattern.append("(");
          boolean firstElement = true;
          for (final String pattern : commonPatterns) {
            if (firstElement) {
              firstElement = false;
            } else {
              combinedPattern.append("|");
            }
            combinedPattern.append(list.escapeRegEx(pattern));
          }
          combinedPattern.append(")");

          log.debug(
              "Combining {} exclusions of type={} and osRestriction={} into single exclusion with pattern=\"{}\"",
              commonPatterns.size(),
              exclusionClass.getSimpleName(),
              osRestriction,
              combinedPattern
          );
        } else {
          // No exclusions for this pair, so nothing is added.
          continue;
        }

        AExclusion combinedExclusion;
        try {
          // The combined string takes the place of a single value. If construction fails, the
          // pair's exclusions are left out of the rebuilt list.
          combinedExclusion = constructor.newInstance(combinedPattern.toString(), osRestriction);
        } catch (final Exception e) {
          log.warn("Unable to create new exclusion of type {}: {}", exclusionClass.getSimpleName(), e.getMessage());
          continue;
        }

        newExclusions.add(combinedExclusion);
      }
    }

    // Delete the list's original contents and setting it to contents of the
    // new list which includes aggregated patterns
    list.exclusions.clear();
    // Re-adding to the TreeSet restores the sorted order.
    list.exclusions.addAll(newExclusions);
  }

  /**
   * Return an {@link OsPatternList} representation of this {@link ExclusionList}
   */
  public OsPatternList getAsOsPatternList() {
    // Clone the backing list so that we're not modifying the original
    final ExclusionList clonedList = new ExclusionList(this.exclusions);
    // This must run before aggregation. It compares the regexes of individual exclusions, and
    // merging first would make them rarely equal.
    removeRedundantExclusions(clonedList);
    aggregatePatterns(clonedList);

    // Each list takes only exclusions with exactly that restriction. Any-OS patterns appear only
    // in allOsPatterns.
    return new OsPatternList.Builder()
        .allOsPatterns(clonedList.getAllExclusionPatternsByOsRestriction(Optional.empty()))
        .linuxPatterns(clonedList.getAllExclusionPatternsByOsRestriction(Optional.of(Os.Linux)))
        .macPatterns(clonedList.getAllExclusionPatternsByOsRestriction(Optional.of(Os.Macintosh)))
        .windowsPatterns(clonedList.getAllExclusionPatternsByOsRestriction(Optional.of(Os.Windows)))
        .build();
  }

  /**
   * Remove any OS-specific {@link AExclusion}s that are redundant with an
   * OS-agnostic {@link AExclusion} in the list.
   */
  static void removeRedundantExclusions(final ExclusionList list) {
    // Every any-OS exclusion is kept. Only OS-specific ones can be removed.
    final Set<AExclusion> anyOsExclusions = list.getAllExclusionsByOsRestriction(Optional.empty());

    // A working copy, so removeIf does not change the list while it is still being read.
    final Set<AExclusion> osSpecificExclusions = new HashSet<>(list.exclusions);
    osSpecificExclusions.removeAll(anyOsExclusions);

    for (final AExclusion osAnyExclusion : anyOsExclusions) {
      osSpecificExclusions.removeIf(
          (AExclusion osSpecificExclusion) -> {
            log.trace(
                "Comparing for redundancy: osSpecificExclusion={}, osAnyExclusion={}",
                osSpecificExclusion,
                osAnyExclusion
            );
            // Only the regex strings are compared. The exclusion class and OS restriction play no
            // part.
            if (osAnyExclusion.getRegEx().equals(osSpecificExclusion.getRegEx())) {
              log.debug(
                  "Removing redundant os-specific exclusion {} because it is covered by os-agnostic exclusion {}",
                  osSpecificExclusion,
                  osAnyExclusion
              );
              return true;
            }
            log.trace("Not removing exclusion");
            return false;
          }
      );
    }
    list.exclusions.clear();
    list.exclusions.addAll(osSpecificExclusions);
    list.exclusions.addAll(anyOsExclusions);
  }

  /**
   * Serializing method to turn the {@link #exclusions} and backing
   * {@link Set} into a {@link JsonArray}
   *
   * @return String representation of the {@link ExclusionList} as a
   *     {@link JsonArray}
   */
  public String toJsonString() {
    final JsonArray exclusionList = new JsonArray();
    for (final AExclusion exclusion : exclusions) {
      exclusionList.add(exclusion.getAsJsonObject());
    }
    return exclusionList.toString();
  }

  public int getExclusionCount() {
    return exclusions.size();
  }

  private Set<AExclusion> getAllExclusionsOfClass(final Class<? extends AExclusion> exclusionClass) {
    // isInstance also matches subclasses of exclusionClass.
    return exclusions.stream().filter(exclusionClass::isInstance)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  private Set<AExclusion> getAllExclusionsByOsRestriction(final Optional<Os> osRestriction) {
    // An empty Optional matches only exclusions with no restriction, not every OS.
    return exclusions.stream()
        .filter(e -> e.getOsRestriction().equals(osRestriction))
        .collect(Collectors.toCollection(TreeSet::new));
  }

  private Set<String> getAllExclusionPatternsByOsRestriction(final Optional<Os> osRestriction) {
    return getAllExclusionsByOsRestriction(osRestriction)
        .stream()
        .map(AExclusion::getRegEx)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  private Set<String> getExclusionPatternsByClassAndOsRestriction(final Class<? extends AExclusion> exclusionClass,
      final Optional<Os> osRestriction) {
    return getAllExclusionsOfClass(exclusionClass)
        .stream()
        .filter(e -> osRestriction.equals(e.getOsRestriction()))
        .map(AExclusion::getExclusionValue)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  /**
   * Quotes the supplied pattern so it is matched literally. On Windows,
   * backslashes are first replaced with forward slashes.
   * @param pattern the pattern to be escaped
   * @return The escaped pattern
   */
  private String escapeRegEx(final String pattern) {
    // This follows the OS the code runs on, not the exclusion's restriction. On Windows, "C:\tmp"
    // becomes \QC:/tmp\E, and with no backslashes left a value cannot end the quoting early with
    // "\E".
    if (SystemProperties.isOs(Os.Windows)) {
      // Use forward slashes so backslashes in Windows paths don't end up
      // forming escape sequences in the combined pattern.
      return "\\Q" + pattern.replace('\\', '/') + "\\E";
    }
    return "\\Q" + pattern + "\\E";
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ExclusionList that = (ExclusionList) o;
    return exclusions.equals(that.exclusions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(exclusions);
  }

  @Override
  public String toString() {
    return exclusions.toString();
  }
}
