/*
 * Base of the exclusion kinds: it holds the non-null value and OS restriction, while subclasses
 * supply the regex and the JSON element name. getAsJsonObject pairs the subclass's element name
 * with the OS name from osJsonName. compareTo, equals and hashCode all rest on the same three
 * keys, kind, OS and value, so sorted and hashed collections agree on what counts as a duplicate.
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * One path exclusion: a value of some kind (prefix, fragment, extension, regex) and the OS it is restricted to (empty
 * for every OS). The value is a regex fragment: {@link ExclusionList} quotes literal values itself and passes
 * combined patterns back in as values, so {@link #getRegEx()} never quotes it.
 * <p>
 * Ordered and compared by kind, then OS restriction (none first), then value.
 */
public abstract class AExclusion implements Comparable<AExclusion> {

    /**
     * Kind is the full class name. The OS maps to ordinal + 1, with no restriction as 0, so
     * unrestricted entries sort first and restricted ones follow the declaration order of Os. E.g.
     * two ContainsExclusion "tmp" values, one for any OS and one for the Os at ordinal 0, compare
     * 0 against 1.
     */
    private static final Comparator<AExclusion> ORDER = Comparator
        .comparing((AExclusion e) -> e.getClass().getName())
        .thenComparing(e -> e.osRestriction.map(os -> os.ordinal() + 1).orElse(0))
        .thenComparing(AExclusion::getExclusionValue);

    private final String exclusionValue;
    private final Optional<Os> osRestriction;

    protected AExclusion(final String exclusionValue, final Optional<Os> osRestriction) {
        // Null for either argument throws NullPointerException here, so the getters never return
        // null; Optional.empty() stands for every OS.
        this.exclusionValue = Objects.requireNonNull(exclusionValue);
        this.osRestriction = Objects.requireNonNull(osRestriction);
    }

    public String getExclusionValue() {
        return exclusionValue;
    }

    public Optional<Os> getOsRestriction() {
        return osRestriction;
    }

    /**
     * @return a regex that matches a whole path this exclusion excludes
     */
    public abstract String getRegEx();

    /**
     * @return the JSON element name of this kind of exclusion, as the exclusion list setting reads it
     */
    protected abstract String getJsonElementName();

    /**
     * @return this exclusion in the form the exclusion list setting parses, e.g.
     *         {"exclusion":{"pathStartsWith":"/tmp"},"osRestriction":"osLinux"}
     */
    public JsonObject getAsJsonObject() {
        final JsonObject body = new JsonObject();
        body.addProperty(getJsonElementName(), exclusionValue);
        final JsonObject json = new JsonObject();
        json.add("exclusion", body);
        json.addProperty("osRestriction", osRestriction.map(AExclusion::osJsonName).orElse("osAny"));
        return json;
    }

    private static String osJsonName(final Os os) {
        switch (os) {
            case Windows:
                return "osWindows";
            case Macintosh:
                return "osMac";
            case Linux:
                return "osLinux";
            // Any Os value other than the three above is written as osAny, the same as no
            // restriction.
            default:
                return "osAny";
        }
    }

    @Override
    public int compareTo(final AExclusion that) {
        return ORDER.compare(this, that);
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only for the same subclass, OS and value, so a ContainsExclusion and a
        // RegExExclusion with the same value differ; null is never equal.
        return o instanceof AExclusion && compareTo((AExclusion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same three keys that compareTo uses, so equal exclusions always share a hash.
        return Objects.hash(getClass().getName(), osRestriction, exclusionValue);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + exclusionValue + ", " + osRestriction.map(Os::name).orElse("any") + "]";
    }
}
