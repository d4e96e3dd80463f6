/*
 * Checks how ExclusionList merges exclusions. sample() builds nine entries of four kinds, one an
 * exact duplicate and one an OS-specific copy already covered by an any-OS entry. The first test
 * turns the list into an OsPatternList and checks that the merged regexes really match. The second
 * serialises the list to JSON and checks the shape of each entry and that serialising leaves the
 * list unchanged.
 */
package com.renrilin.io.exclusions.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ExclusionListTest {

    /**
     * An empty Optional means the exclusion applies on every OS; the JSON writes it as osAny.
     */
    private static final Optional<Os> ANY = Optional.empty();

    private static ExclusionList sample() {
        ExclusionList list = new ExclusionList();
        list.addExclusion(new StartsWithExclusion("/tmp", ANY));
        list.addExclusion(new StartsWithExclusion("/tmp", ANY)); // duplicate
        list.addExclusion(new StartsWithExclusion("/var", ANY));
        list.addExclusion(new ContainsExclusion("cache", ANY));
        list.addExclusion(new ContainsExclusion("cache", Optional.of(Os.Linux))); // covered by the any-OS one
        list.addExclusion(new ExtensionExclusion("bak", Optional.of(Os.Windows)));
        list.addExclusion(new ExtensionExclusion("tmp", Optional.of(Os.Windows)));
        list.addExclusion(new StartsWithExclusion("/Volumes/x", Optional.of(Os.Macintosh)));
        list.addExclusion(new RegExExclusion("^/x/[0-9]+$", ANY));
        return list;
    }

    @Test
    void aggregatesPerKindAndOsIntoAPatternList() {
        ExclusionList list = sample();
        // Nine adds give eight: only the exact /tmp duplicate is dropped, while the Linux cache
        // entry stays in the list (the JSON still holds it) even though it adds no pattern.
        assertEquals(8, list.getExclusionCount());

        OsPatternList patterns = list.getAsOsPatternList();

        // Entries of one kind and OS are joined into one alternation of \Q...\E-quoted literals. A
        // kind with a single entry, like the mac one, gets no group, and the regex entry passes
        // through unchanged. No Linux list appears because its only entry is covered by the any-OS
        // cache entry.
        String startsWith = "^(\\Q/tmp\\E|\\Q/var\\E).*";
        String extensions = ".*\\.(\\Qbak\\E|\\Qtmp\\E)";
        assertEquals(new OsPatternList.Builder()
            .allOsPatterns(List.of(startsWith, ".*\\Qcache\\E.*", "^/x/[0-9]+$"))
            .windowsPatterns(List.of(extensions))
            .macPatterns(List.of("^\\Q/Volumes/x\\E.*"))
            .build(), patterns);
        assertEquals(8, list.getExclusionCount()); // the list itself is left as it was

        assertTrue(Pattern.matches(startsWith, "/var/log/x"));
        // The prefix is anchored with ^, so /tmp in the middle of a path does not match.
        assertFalse(Pattern.matches(startsWith, "/usr/tmp"));
        assertTrue(Pattern.matches(extensions, "C:/a/b.tmp"));
        // Pattern.matches needs the whole string to match and the pattern ends at the extension,
        // so a longer suffix fails.
        assertFalse(Pattern.matches(extensions, "C:/a/b.tmpx"));
    }

    @Test
    void jsonHasTheShapeTheSettingParses() {
        ExclusionList list = sample();
        JsonArray json = JsonParser.parseString(list.toJsonString()).getAsJsonArray();
        assertEquals(8, json.size());
        assertTrue(json.contains(JsonParser.parseString(
            "{\"exclusion\":{\"extension\":\"bak\"},\"osRestriction\":\"osWindows\"}")));
        assertTrue(json.contains(JsonParser.parseString(
            "{\"exclusion\":{\"pathStartsWith\":\"/tmp\"},\"osRestriction\":\"osAny\"}")));
        assertTrue(json.contains(JsonParser.parseString(
            "{\"exclusion\":{\"pathContains\":\"cache\"},\"osRestriction\":\"osLinux\"}")));
        assertTrue(json.contains(JsonParser.parseString(
            "{\"exclusion\":{\"regex\":\"^/x/[0-9]+$\"},\"osRestriction\":\"osAny\"}")));
        // Equality with a freshly built sample shows that toJsonString left the list unchanged and
        // that ExclusionList compares by content.
        assertEquals(sample(), list);
    }
}
