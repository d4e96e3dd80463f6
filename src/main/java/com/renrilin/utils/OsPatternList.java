/*
 * Collects regex pattern strings per operating system, with an empty Optional key for patterns
 * meant for every system. The nested Builder fills one instance through addPattern and hands it
 * out. Here the patterns are only stored and compared, never compiled or matched.
 */
package com.renrilin.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Regex patterns grouped by the OS they apply to; patterns without an OS apply to every OS.
 */
public class OsPatternList {

    /**
     * The linked map and sets keep insertion order for toString, and a pattern added twice under
     * the same key is kept once.
     */
    private final Map<Optional<Os>, Set<String>> patterns = new LinkedHashMap<>();

    /** Adds a pattern that applies to every OS. */
    public void addPattern(String pattern) {
        add(Optional.empty(), pattern);
    }

    /** Adds a pattern that applies to the given OS only. */
    public void addPattern(String pattern, Os os) {
        // Optional.of rejects a null os with NullPointerException.
        add(Optional.of(os), pattern);
    }

    private void add(Optional<Os> os, String pattern) {
        patterns.computeIfAbsent(os, k -> new LinkedHashSet<>()).add(pattern);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the maps, so two lists holding the same patterns per key are equal whatever
        // order they were added in.
        return o instanceof OsPatternList && patterns.equals(((OsPatternList) o).patterns);
    }

    @Override
    public int hashCode() {
        return patterns.hashCode();
    }

    @Override
    public String toString() {
        return patterns.toString();
    }

    public static class Builder {

        private final OsPatternList list = new OsPatternList();

        public Builder allOsPatterns(Collection<String> patterns) {
            patterns.forEach(list::addPattern);
            return this;
        }

        public Builder linuxPatterns(Collection<String> patterns) {
            patterns.forEach(p -> list.addPattern(p, Os.Linux));
            return this;
        }

        public Builder macPatterns(Collection<String> patterns) {
            patterns.forEach(p -> list.addPattern(p, Os.Macintosh));
            return this;
        }

        public Builder windowsPatterns(Collection<String> patterns) {
            patterns.forEach(p -> list.addPattern(p, Os.Windows));
            return this;
        }

        public OsPatternList build() {
            // Returns the same instance the builder keeps filling, so builder calls made after
            // build() still change the returned list.
            return list;
        }
    }
}
