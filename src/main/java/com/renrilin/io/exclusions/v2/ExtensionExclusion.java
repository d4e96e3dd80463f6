/*
 * Builds ".*\." plus the value, so for "tmp" the regex matches "/a/b.tmp" as a whole path but not
 * "/a/b.tmp.bak".
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;

/**
 * Excludes paths whose extension (after the last dot, given without it) is the value.
 */
public class ExtensionExclusion extends AExclusion {

    public ExtensionExclusion(final String exclusionValue, final Optional<Os> osRestriction) {
        super(exclusionValue, osRestriction);
    }

    @Override
    public String getRegEx() {
        return ".*\\." + getExclusionValue();
    }

    @Override
    protected String getJsonElementName() {
        return "extension";
    }
}
