/*
 * Checks how Text looks up keys across an ordered list of resource bundles, formats arguments,
 * chooses plural forms, renders elapsed times and exports its merged entries. It also checks that
 * clearing the shared bundle cache lets the next instance see a rewritten bundle. Each test builds
 * its own Text, except one that resets the shared default instance.
 */
package com.renrilin.i18n;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TextTest {

    private static final String FIRST = "com.renrilin.i18n.First";
    private static final String SECOND = "com.renrilin.i18n.Second";

    @Test
    void stringsFromBundles() {
        // The Absent bundle is listed after two present ones, and the test expects construction
        // and every lookup to work anyway.
        Text text = new Text(Locale.ROOT, getClass().getClassLoader(), FIRST, SECOND, "com.renrilin.i18n.Absent");
        assertEquals("Hello Ann, you have 3 items", text.getString("greeting", "Ann", 3));
        assertEquals("Don't touch it", text.getString("quoted", "it"));
        // A key that starts with an exclamation mark is returned as its own text, without the
        // mark. An unknown key comes back wrapped in exclamation marks instead of failing.
        assertEquals("literal text", text.getString("!literal text"));
        assertEquals("!no.such.key!", text.getString("no.such.key"));
        // First is listed first, yet the value for blank is expected to come from Second.
        assertEquals("from second", text.getString("blank"));
        // 90 * 60,000 ms is 5,400,000 ms, which is 90 minutes, shown as one hour and thirty
        // minutes. 59,000 ms is under a minute and gets a word instead of a number.
        assertEquals("1 hour 30 minutes", text.getElapsedTimeString(90 * 60_000L));
        assertEquals("moments", text.getElapsedTimeString(59_000L));

        // The export is expected to merge both bundles, with blank first in iteration order, a key
        // found only in one bundle, and raw patterns whose placeholders are not filled in.
        Map<String, String> export = text.export();
        assertEquals("blank", export.keySet().iterator().next());
        assertEquals("only here", export.get("extra"));
        assertEquals("Hello {0}, you have {1} items", export.get("greeting"));
        assertEquals("from second", export.get("blank"));
    }

    @Test
    void pluralForms() {
        Text text = new Text(Locale.ROOT, getClass().getClassLoader(), FIRST);
        assertEquals("no files", text.getPlural("files", 0));
        assertEquals("one file", text.getPlural("files", 1));
        assertEquals("7 files", text.getPlural("files", 7));
        // A negative count gets the same form as zero.
        assertEquals("no files", text.getPlural("files", -1));
    }

    @Test
    void defaultInstanceHasTimeLabels() {
        // Passing null clears the shared instance, so getInstance has to build a default one. 2 *
        // 24 * 3,600,000 ms is 172,800,000 ms, two days.
        Text.setInstance(null);
        assertEquals("2 days", Text.getInstance().getElapsedTimeString(2 * 24 * 3_600_000L, true));
    }

    @Test
    void clearedCacheReloadsChangedBundle() throws Exception {
        // a bundle in a classpath folder of the system class loader, which Text(String...) uses
        File classes = new File(TextTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path bundle = classes.toPath().resolve("ReloadedText.properties");
        try {
            Files.writeString(bundle, "k=one\n", StandardCharsets.ISO_8859_1);
            assertEquals("one", new Text("ReloadedText").getString("k"));
            Files.writeString(bundle, "k=two\n", StandardCharsets.ISO_8859_1);
            // The second instance still sees the old value because the loaded bundle is cached
            // across instances. Only the explicit cache clear makes the rewritten file visible.
            assertEquals("one", new Text("ReloadedText").getString("k"));
            Text.clearResourceBundleCache();
            assertEquals("two", new Text("ReloadedText").getString("k"));
        } finally {
            // Deleting in finally keeps the bundle out of the classpath folder even when an
            // assertion fails.
            Files.deleteIfExists(bundle);
        }
    }
}
