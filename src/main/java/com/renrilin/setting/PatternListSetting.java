/*
 * Parses a JSON object of per-OS pattern arrays, such as {"windows": ["*.tmp"], "all": ["*.log"]},
 * into an OsPatternList. stringToOsPatternList escapes and parses the text, then parsePatternArray
 * adds each key's strings to the one shared list. Each pattern is tagged with that key's Os, or
 * with none for "all". Unknown top-level keys are ignored.
 */
package com.renrilin.setting;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

public class PatternListSetting extends SettingDefinition<OsPatternList> {
    private static final Logger log = LoggerFactory.getLogger(PatternListSetting.class);
    private static final String WINDOWS_JSON_ELEMENT_NAME = "windows";
    private static final String MAC_JSON_ELEMENT_NAME = "macintosh";
    private static final String LINUX_JSON_ELEMENT_NAME = "linux";
    private static final String ALL_OS_JSON_ELEMENT_NAME = "all";

    public PatternListSetting(String name) {
        super(name, OsPatternList::new);
    }

    public PatternListSetting(String name, OsPatternList defaultValue) {
        super(name, () -> defaultValue);
    }

    @Override
    protected OsPatternList parseValue(String value) {
        // getValue(String) never passes null here. getValue(ISettingPacket) passes the packet's
        // value unchanged, so a packet with no value yields null instead of the default.
        if (value == null) {
            return null;
        }
        return stringToOsPatternList(value);
    }

    private OsPatternList stringToOsPatternList(String unescapedPatternsJson) {
        OsPatternList osPatternList = new OsPatternList();
        if (unescapedPatternsJson.isEmpty()) {
            return osPatternList;
        }
        // Escape backslashes before parsing as JSON
        String patternsJson = unescapedPatternsJson.replace("\\", "\\\\");
        // Every backslash is doubled first, so C:\temp reaches the parser as C:\\temp and stays a
        // literal backslash. As a result, the input cannot use JSON escapes such as \n or \".
        try {
            JsonElement patternListJson = JsonParser.parseString(patternsJson);
            JsonObject osPatterns = patternListJson.getAsJsonObject();
            parsePatternArray(osPatternList, osPatterns.get(WINDOWS_JSON_ELEMENT_NAME), Optional.of(Os.Windows));
            parsePatternArray(osPatternList, osPatterns.get(MAC_JSON_ELEMENT_NAME), Optional.of(Os.Macintosh));
            parsePatternArray(osPatternList, osPatterns.get(LINUX_JSON_ELEMENT_NAME), Optional.of(Os.Linux));
            parsePatternArray(osPatternList, osPatterns.get(ALL_OS_JSON_ELEMENT_NAME), Optional.empty());

            log.debug("Parsed JSON into osPatternList={}", osPatternList);
        } catch (Exception e) {
            log.info("Provided JSON string is invalid: {}", e.getMessage());
            // The message shows the escaped JSON with doubled backslashes, not the text as
            // configured.
            throw new SettingsValidationException("Setting {} unable to parse patternlist value {}", getName(), patternsJson, e);
        }

        return osPatternList;
    }

    private void parsePatternArray(OsPatternList osPatternList, JsonElement patternArray, Optional<Os> os) {
        // A missing key, or a non-array value such as "linux": "*.so", is skipped without error.
        if (patternArray == null || !patternArray.isJsonArray()) {
            return;
        }

        JsonArray patterns = patternArray.getAsJsonArray();
        for (JsonElement pattern : patterns) {
            // Nested arrays and objects inside a pattern array are skipped. Numbers and booleans
            // are kept in their string form.
            if (pattern.isJsonPrimitive()) {
                if(os.isPresent()) {
                    osPatternList.addPattern(pattern.getAsString(), os.get());
                }else {
                    osPatternList.addPattern(pattern.getAsString());
                }
            }
        }
    }
}
