/*
 * Static accessors over system properties and environment variables: the environment flag,
 * optional settings with defaults and parsing, the operating system family from os.name, and the
 * current user.
 */
package com.renrilin.utils;

import java.util.Locale;

/**
 * Reads the JVM's system properties: environment flags, operating system and user.
 */
public class SystemProperties {

    /** "dev", "junit" or "prd"; unset means production. */
    public static final String ENV = "c42.env";

    public static boolean isDevEnv() {
        // The match ignores case, so "DEV" also counts.
        return "dev".equalsIgnoreCase(System.getProperty(ENV));
    }

    public static boolean isJunitEnv() {
        return "junit".equalsIgnoreCase(System.getProperty(ENV));
    }

    public static boolean isPrdEnv() {
        // Any value other than dev or junit, including no value, counts as production.
        return !isDevEnv() && !isJunitEnv();
    }

    public static String getOptional(String name) {
        // A system property wins; the environment variable of the same name is only the fallback.
        return System.getProperty(name, System.getenv(name));
    }

    public static String getOptional(String name, String defaultValue) {
        String value = getOptional(name);
        return value == null ? defaultValue : value;
    }

    public static boolean getOptionalBoolean(String name, boolean defaultValue) {
        String value = getOptional(name);
        // Only "true", in any case, is true. A set value such as "yes" gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getOptionalInt(String name, int defaultValue) {
        String value = getOptional(name);
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. Text that is not an int gives
            // the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static Os getOs() {
        // Lowercasing with Locale.ROOT keeps the prefix tests working under locales with other
        // casing rules; for example, "Mac OS X" gives Macintosh.
        String name = getOsName().toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Os.Windows;
        } else if (name.startsWith("mac")) {
            return Os.Macintosh;
        } else if (name.startsWith("linux")) {
            return Os.Linux;
        }
        return Os.Other;
    }

    public static boolean isOs(Os os) {
        return getOs() == os;
    }

    /** True when the application runs for all users of the machine (as root or SYSTEM). */
    public static boolean isRootInstall() {
        String user = getUserName();
        // "root" must match exactly, while "SYSTEM" matches in any case.
        return "root".equals(user) || "SYSTEM".equalsIgnoreCase(user);
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static boolean isJava6OrLater() {
        // feature() is the major release number, for example 17 on Java 17.
        return Runtime.version().feature() >= 6;
    }
}
