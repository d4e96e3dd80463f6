package com.renrilin.i18n;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Text provides access to the resource bundle.
 * 
 */
public class Text {

    private static final Logger log = LoggerFactory.getLogger(Text.class);

    private static Text self;
    public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    /** constant for when a string should not be localized */
    public static final String QUOTE = "!";

    private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    private boolean useNames = false;
    public final Properties durationLabels = new Properties();

    /** The default instance: the library's own bundle, with the duration labels. */
    public Text() {
        this(Text.class.getName());
    }

    public Text(String... bundleNames) {
        this(createBundleList(Locale.getDefault(), ClassLoader.getSystemClassLoader(), bundleNames));
    }

    public Text(Locale locale, ClassLoader loader, String... bundleNames) {
        this(createBundleList(locale, loader, bundleNames));
    }

    public Text(List<ResourceBundle> bundles) {
        for (ResourceBundle bundle : bundles) {
            if (bundle != null) {
                this.bundles.add(bundle);
            }
            else {
                log.error("Found a null NLS bundle, not adding it to our NLS bundles.");
            }
        }
        // Labels are resolved after the bundles are stored, because getString reads them. A
        // missing key stores its "!key!" marker as the label.
        durationLabels.put("<1min", getString("time.lessThanMinute"));
        durationLabels.put("min", getString("time.minute"));
        durationLabels.put("hr", getString("time.hour"));
        durationLabels.put("day", getString("time.day"));
        durationLabels.put("mon", getString("time.month"));
        durationLabels.put("yr", getString("time.year"));

        durationLabels.put("mins", getString("time.minutes"));
        durationLabels.put("hrs", getString("time.hours"));
        durationLabels.put("days", getString("time.days"));
        durationLabels.put("mons", getString("time.months"));
        durationLabels.put("yrs", getString("time.years"));
    }

    private static List<ResourceBundle> createBundleList(Locale locale, ClassLoader loader, String... bundleNames) {
        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        for (String name : bundleNames) {
            ResourceBundle bundle = createBundle(name, locale, loader);
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        if (bundles.isEmpty()) {
            log.info("No NLS resource bundle found. Locale: {} Loader: {} Bundle Names: {}", locale, loader, bundleNames);
        }
        return bundles;
    }

    public static ResourceBundle createBundle(String name, Locale locale, ClassLoader loader) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(name, locale, loader);
        }
        catch (MissingResourceException e) {
            // A missing bundle yields null, which both callers skip. The warning is logged only in
            // a dev environment.
            if (SystemProperties.isDevEnv()) {
                log.warn(e.getMessage() + ". " + loader);
            }
        }
        return bundle;
    }

    /**
     * The setter and getInstance share the class lock, so the lazy default never replaces a set instance.
     */
    public static synchronized void setInstance(Text text) {
        self = text;
    }

    /**
     * Remove cached ResourceBundles.
     */
    public static void clearResourceBundleCache() {
        try {
            // Clears the bundles loaded through this class's loader and the system class loader (the default).
            ResourceBundle.clearCache();
            ResourceBundle.clearCache(ClassLoader.getSystemClassLoader());
        }
        catch (Exception e) {
            // swallow
            log.warn("Unable to clear ResourceBundle cache.", e);
        }
    }

    public static synchronized Text getInstance() {
        // If we have not set an Impl. Set self to the default
        if (self == null) {
            self = (Text) LangUtils.getImpl(Text.class, Text.class.getName());
        }
        return self;
    }

    public void setUseNames(boolean useNames) {
        this.useNames = useNames;
    }

    /**
     * For localization only - Returns the value of a NLS id, with parameters. If the key starts with
     * {@link Text#QUOTE}, the rest of the key is returned untranslated.
     * 
     * @param key
     * @param objects
     * @return String
     */
    public String getString(String key, Object... objects) {

        if (StringUtils.isBlank(key)) {
            // A blank or null key is wrapped in the marker instead of looked up, so a null key
            // comes back as "!null!".
            return QUOTE + key + QUOTE;
        }

        // A key starting with the marker is literal text, so "!Hello" returns "Hello" without
        // looking at any bundle.
        if (key.startsWith(QUOTE)) {
            // strip the leading quote and return the String
            return key.substring(1);
        }

        String format = null;
        if (!bundles.isEmpty()) {
            // Bundles are searched in the order they were given. A blank value in an earlier
            // bundle does not stop the search, so a later bundle can supply that key.
            for (ResourceBundle bundle : bundles) {
                try {
                    format = bundle.getString(key);
                    if (StringUtils.isNotBlank(format)) {
                        break;
                    }
                }
                catch (MissingResourceException e) {
                    // do nothing
                }
            }
        }

        if (StringUtils.isBlank(format)) {
            // An unresolved key renders as "!key!". With arguments, this marker string still goes
            // through MessageFormat below.
            format = QUOTE + key + QUOTE;
        }

        // no parameters thankyouverymuch
        if (objects.length < 1) {
            // if useNames is true, return the key, and not the string
            if (useNames) {
                return key;
            }
            return format;
        }

        // must allow single quote to be escaped, but not throw runtime
        // exceptions
        // for multiple quotes.
        if (format.indexOf('\'') >= 0) {
            // Collapsing pairs first and then doubling every apostrophe makes each one literal to
            // MessageFormat. For example, "don't" and "don''t" both become "don''t" and print
            // "don't". Apostrophes can then no longer quote braces.
            format = format.replaceAll("''", "'");
            format = format.replaceAll("'", "''");
        }

        // format the string w/ the parameters, but don't change the actual
        // translated string (format)
        String message = MessageFormat.format(format, objects);
        // if useNames = true, return the key instead of the message
        if (useNames) {
            return key;
        }
        return message;
    }

    /**
     * Returns the resource for none, one or many depending on the given count.
     * 
     * @param key
     *            base resource key; key.none, key.one and key.many are looked up
     * @param files
     *            long number of files to determine which of the resources to use
     * @return String
     */
    public String getPlural(String key, long files) {
        // 0 files, 1 files, 2+ files
        double[] limits = { 0, 1, 2 };
        // Limits 0, 1, 2 map 0 to ".none", 1 to ".one" and 2 or more to ".many". Counts below 0
        // also get ".none".
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };

        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);

        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });

        // If the chosen string contains '{', MessageFormat applies it as a pattern with the same
        // argument. So "{0} files" with 5 gives "5 files".
        return messageFormat.format(new Object[] { Long.valueOf(files) });
    }

    public String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    public String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, durationLabels);
    }

    /**
     * Exports all the keys from all bundles this Text is using to a map, in
     * alphanumeric order by key.
     * 
     * @return sorted map of all keys in all bundles
     */
    public Map<String, String> export() {
        Map<String, String> export = new TreeMap<String, String>();
        for (ResourceBundle bundle : bundles) {
            for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                // The first bundle listing a key decides its entry. The value comes from
                // getString, so it is the first non-blank value across all bundles, or the key
                // itself when useNames is set.
                if (!export.containsKey(key)) {
                    String value = getString(key);
                    export.put(key, value);
                }
            }
        }
        return export;
    }
}
