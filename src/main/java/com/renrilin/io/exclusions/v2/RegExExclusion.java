/*
 * Returns the value unchanged as the regex, so it must already be a complete pattern for a whole
 * path; its JSON element is "regex".
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;

/**
 * Excludes paths the value, a regex, matches whole.
 */
public class RegExExclusion extends AExclusion {

    public RegExExclusion(final String exclusionValue, final Optional<Os> osRestriction) {
        super(exclusionValue, osRestriction);
    }

    @Override
    public String getRegEx() {
        return getExclusionValue();
    }

    @Override
    protected String getJsonElementName() {
        return "regex";
    }
}
