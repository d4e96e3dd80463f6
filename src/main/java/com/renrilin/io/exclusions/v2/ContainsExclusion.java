/*
 * Wraps the value in ".*" on both sides, so "cache" gives ".*cache.*" and any path holding it
 * anywhere matches; regex characters in the value keep their meaning.
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;

/**
 * Excludes paths that contain the value.
 */
public class ContainsExclusion extends AExclusion {

    public ContainsExclusion(final String exclusionValue, final Optional<Os> osRestriction) {
        super(exclusionValue, osRestriction);
    }

    @Override
    public String getRegEx() {
        return ".*" + getExclusionValue() + ".*";
    }

    @Override
    protected String getJsonElementName() {
        return "pathContains";
    }
}
