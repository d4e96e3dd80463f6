/*
 * Parses a JSON array of exclusion objects into an ExclusionList. parseValue walks the array, and
 * parseExclusion checks each object's OS restriction and picks one exclusion type from its body.
 * translateOsRestriction maps the restriction token to an Os. Each element must look like
 * {"exclusion": {"pathStartsWith": "/tmp"}, "osRestriction": "osLinux"}, and a fault in any one
 * element rejects the whole list. The default is an ExclusionList from its no-argument
 * constructor.
 */
package com.renrilin.setting;

import com.renrilin.io.exclusions.v2.AExclusion;
import com.renrilin.io.exclusions.v2.ContainsExclusion;
import com.renrilin.io.exclusions.v2.ExclusionList;
import com.renrilin.io.exclusions.v2.ExtensionExclusion;
import com.renrilin.io.exclusions.v2.RegExExclusion;
import com.renrilin.io.exclusions.v2.StartsWithExclusion;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class ExclusionListSetting extends SettingDefinition<ExclusionList> {
    /**
     * Public constants hold the JSON keys and OS tokens, which the parser matches exactly, case
     * included.
     */
    public static final String EXCLUSION_JSON_ELEMENT_NAME = "exclusion";
    public static final String PATH_STARTS_WITH_JSON_ELEMENT_NAME = "pathStartsWith";
    public static final String PATH_CONTAINS_JSON_ELEMENT_NAME = "pathContains";
    public static final String EXTENSION_JSON_ELEMENT_NAME = "extension";
    public static final String REGEX_JSON_ELEMENT_NAME = "regex";
    public static final String OS_RESTRICTION_JSON_ELEMENT_NAME = "osRestriction";
    public static final String WINDOWS_JSON_ELEMENT_NAME = "osWindows";
    public static final String MAC_JSON_ELEMENT_NAME = "osMac";
    public static final String LINUX_JSON_ELEMENT_NAME = "osLinux";
    public static final String ANY_OS_JSON_ELEMENT_NAME = "osAny";
    private static final Logger log = LoggerFactory.getLogger(ExclusionListSetting.class);

    public ExclusionListSetting(String name) {
        super(name, ExclusionList::new);
    }

    @Override
    protected ExclusionList parseValue(String exclusionsJsonString) {
        // A TreeSet keeps exclusions in their natural order and drops any exclusion that compares
        // equal to one already added.
        Set<AExclusion> exclusionSet = new TreeSet<>();
        try {
            JsonElement exclusionsJson = JsonParser.parseString(exclusionsJsonString);
            JsonArray exclusionArray = exclusionsJson.getAsJsonArray();
            for (JsonElement exclusion : exclusionArray) {
                exclusionSet.add(parseExclusion(exclusion.getAsJsonObject()));
            }
        } catch (Exception e) {
            log.info("Provided JSON string is invalid: {}", e.getMessage());
            // SettingsValidationExceptions thrown by parseExclusion are caught here too and
            // rewrapped. So every failure surfaces as one exception carrying the whole JSON string
            // and the original cause.
            throw new SettingsValidationException("Setting {} unable to parse ExclusionList value {}", super.getName(), exclusionsJsonString, e);
        }
        return new ExclusionList(exclusionSet);
    }

    private AExclusion parseExclusion(JsonObject exclusion) {
        // Both keys are required. An object holding only {"exclusion": {...}} is rejected before
        // its body is read.
        if (exclusion.has(EXCLUSION_JSON_ELEMENT_NAME) && exclusion.has(OS_RESTRICTION_JSON_ELEMENT_NAME)) {
            String osRestriction = exclusion.get(OS_RESTRICTION_JSON_ELEMENT_NAME).getAsString();
            String[] possibleOsRestrictions = {WINDOWS_JSON_ELEMENT_NAME, MAC_JSON_ELEMENT_NAME, LINUX_JSON_ELEMENT_NAME, ANY_OS_JSON_ELEMENT_NAME};
            // The token must match one of the four constants exactly, so "windows" or "OSWINDOWS"
            // fails here.
            if (!Arrays.asList(possibleOsRestrictions).contains(osRestriction)) {
                throw new SettingsValidationException("Invalid os_restriction value: {}.  Must be one of {}", osRestriction, possibleOsRestrictions);
            } else {
                Optional<Os> osRestrictionTyped = translateOsRestriction(osRestriction);
                // getAsJsonObject throws if "exclusion" is not a JSON object, and parseValue's
                // catch wraps that exception.
                JsonObject exclusionBody = exclusion.getAsJsonObject(EXCLUSION_JSON_ELEMENT_NAME);
                // Keys are checked in a fixed order and only the first match counts. A body with
                // both pathContains and regex becomes a ContainsExclusion, and the regex is
                // ignored.
                if (exclusionBody.has(PATH_STARTS_WITH_JSON_ELEMENT_NAME)) {
                    return new StartsWithExclusion(exclusionBody.get(PATH_STARTS_WITH_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
                } else if (exclusionBody.has(PATH_CONTAINS_JSON_ELEMENT_NAME)) {
                    return new ContainsExclusion(exclusionBody.get(PATH_CONTAINS_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
                } else if (exclusionBody.has(EXTENSION_JSON_ELEMENT_NAME)) {
                    return new ExtensionExclusion(exclusionBody.get(EXTENSION_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
                } else if (exclusionBody.has(REGEX_JSON_ELEMENT_NAME)) {
                    return new RegExExclusion(exclusionBody.get(REGEX_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
                } else {
                    // A body with none of the four keys, such as {"suffix": ".log"}, is rejected.
                    throw new SettingsValidationException("Invalid exclusion class: {}", exclusionBody);
                }
            }
        } else {
            throw new SettingsValidationException("Setting {} unable to parse Exclusion value {}", super.getName(), exclusion);
        }
    }

    /**
     * Maps a restriction token to an Os. "osAny" gives an empty Optional instead of a specific Os.
     */
    private Optional<Os> translateOsRestriction(String osRestriction) {
        switch (osRestriction) {
            case WINDOWS_JSON_ELEMENT_NAME:
                return Optional.of(Os.Windows);
            case MAC_JSON_ELEMENT_NAME:
                return Optional.of(Os.Macintosh);
            case LINUX_JSON_ELEMENT_NAME:
                return Optional.of(Os.Linux);
            case ANY_OS_JSON_ELEMENT_NAME:
                return Optional.empty();
            default:
                // This branch is reached only for tokens outside the four constants, and
                // parseExclusion checks that membership before calling.
                throw new SettingsValidationException("Invalid os_restriction: {}", osRestriction);
        }
    }

}
