/*
 * Builds a prefix-match regular expression for one exclusion value, optionally limited to one OS,
 * and names the JSON element it is stored under.
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;

/**
 * Excludes paths that start with the value.
 */
public class StartsWithExclusion extends AExclusion {

    public StartsWithExclusion(final String exclusionValue, final Optional<Os> osRestriction) {
        super(exclusionValue, osRestriction);
    }

    @Override
    public String getRegEx() {
        // For "/tmp" this gives "^/tmp.*", which matches "/tmp/a" and equally "/tmpfiles", since
        // no separator is required after the value.
        return "^" + getExclusionValue() + ".*";
    }

    @Override
    protected String getJsonElementName() {
        return "pathStartsWith";
    }
}
