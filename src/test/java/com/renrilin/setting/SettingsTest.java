/*
 * Tests the typed setting classes, which turn a text value or a key/value packet into a value and
 * fall back to a property default. Defaults declares named properties with default values, used by
 * the long and list settings when no value is given. The two subclasses supply per-item
 * conversion, one for separated text lists and one for JSON arrays. Other tests parse exclusion
 * lists and OS pattern lists from JSON and check that bad input raises
 * SettingsValidationException.
 */
package com.renrilin.setting;

import com.google.gson.JsonElement;
import com.renrilin.io.exclusions.v2.AExclusion;
import com.renrilin.io.exclusions.v2.ExclusionList;
import com.renrilin.io.exclusions.v2.ExtensionExclusion;
import com.renrilin.io.exclusions.v2.StartsWithExclusion;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.properties.ListProperty;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {

    @PropertyContainer
    static class Defaults {
        /**
         * The property name matches the setting key, so a system property with that name overrides
         * the default of 42, as the test shows.
         */
        @Property(name = "test.setting.long", defaultValue = "42")
        static final LongProperty LONG = LongProperty.create();

        @Property(name = "test.setting.list", defaultValue = "5,6")
        static final ListProperty<Integer> LIST = ListProperty.create(Integer::valueOf);
    }

    static class IntListSetting extends ListSetting<Integer> {
        IntListSetting() {
            // Key "ints", separator ",", and Defaults.LIST, whose default is 5,6, as the fallback.
            super("ints", ",", Defaults.LIST);
        }

        @Override
        protected Integer convertItem(String item) {
            return Integer.valueOf(item);
        }
    }

    static class NameArraySetting extends ArraySetting<String> {
        NameArraySetting() {
            super("names");
        }

        @Override
        protected String convertItem(JsonElement item) {
            return item.getAsString();
        }
    }

    /**
     * A minimal packet carrying only a key and a value; getValue checks the key against the
     * setting's own.
     */
    private static ISettingPacket packet(String key, String value) {
        return new ISettingPacket() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getValue() {
                return value;
            }
        };
    }

    @Test
    void typedSettingsFromTextPacketOrDefault() {
        LongSetting longSetting = new LongSetting("test.setting.long", Defaults.LONG);
        // Null text falls back to the property: the default of 42, or 7 while a system property of
        // that name is set.
        assertEquals(42L, longSetting.getValue((String) null));
        System.setProperty("test.setting.long", "7");
        try {
            assertEquals(7L, longSetting.getValue((ISettingPacket) null));
        } finally {
            // The property is cleared in finally so it cannot reach other tests even if the
            // assertion fails.
            System.clearProperty("test.setting.long");
        }
        assertEquals(13L, longSetting.getValue("13"));
        assertEquals(14L, longSetting.getValue(packet("test.setting.long", "14")));
        // A packet whose key differs from the setting key raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> longSetting.getValue(packet("other", "14")));

        IntListSetting ints = new IntListSetting();
        assertEquals(List.of(5, 6), ints.getValue((String) null));
        // "1, 2,,3" becomes 1, 2, 3: items are trimmed and the empty item is skipped.
        assertEquals(List.of(1, 2, 3), ints.getValue("1, 2,,3"));

        NameArraySetting names = new NameArraySetting();
        assertEquals(List.of("a", "b"), names.getValue("[\"a\",\"b\"]"));
        // An empty string gives an empty list rather than an error.
        assertEquals(List.of(), names.getValue(""));
    }

    @Test
    void exclusionAndPatternListsFromJson() {
        // Each entry pairs an exclusion (pathStartsWith or extension) with an OS restriction;
        // osLinux maps to Os.Linux and osAny to an empty Optional, as the expected set shows.
        ExclusionList exclusions = new ExclusionListSetting("exclusions").getValue(
                "[{\"exclusion\":{\"pathStartsWith\":\"/tmp\"},\"osRestriction\":\"osLinux\"},"
                        + "{\"exclusion\":{\"extension\":\"bak\"},\"osRestriction\":\"osAny\"}]");
        Set<AExclusion> expected = new TreeSet<>();
        expected.add(new StartsWithExclusion("/tmp", Optional.of(Os.Linux)));
        expected.add(new ExtensionExclusion("bak", Optional.empty()));
        assertEquals(new ExclusionList(expected), exclusions);

        OsPatternList patterns = new PatternListSetting("patterns").getValue(
                "{\"windows\":[\"C:\\Temp\\.*\"],\"linux\":[\"/tmp/.*\"],\"all\":[\".*\\.bak\"]}");
        OsPatternList expectedPatterns = new OsPatternList();
        expectedPatterns.addPattern("C:\\Temp\\.*", Os.Windows);
        expectedPatterns.addPattern("/tmp/.*", Os.Linux);
        expectedPatterns.addPattern(".*\\.bak");
        assertEquals(expectedPatterns, patterns);
    }

    @Test
    void badValuesRaiseValidationException() {
        // A JSON object where an array is expected fails validation.
        assertThrows(SettingsValidationException.class, () -> new NameArraySetting().getValue("{\"a\":1}"));
        ExclusionListSetting exclusions = new ExclusionListSetting("exclusions");
        SettingsValidationException e = assertThrows(SettingsValidationException.class, () -> exclusions.getValue(
                "[{\"exclusion\":{\"pathStartsWith\":\"/tmp\"},\"osRestriction\":\"osBeOS\"}]"));
        // The unknown OS restriction is reported with a nested SettingsValidationException whose
        // message names the bad value.
        assertInstanceOf(SettingsValidationException.class, e.getCause());
        assertTrue(e.getCause().getMessage().contains("osBeOS"), e.getCause().getMessage());
        // A missing osRestriction, an unknown exclusion kind and malformed JSON each fail
        // validation as well.
        assertThrows(SettingsValidationException.class,
                () -> exclusions.getValue("[{\"exclusion\":{\"pathStartsWith\":\"/tmp\"}}]"));
        assertThrows(SettingsValidationException.class,
                () -> exclusions.getValue("[{\"exclusion\":{\"suffix\":\"x\"},\"osRestriction\":\"osAny\"}]"));
        assertThrows(SettingsValidationException.class, () -> new PatternListSetting("p").getValue("[1"));
    }
}
