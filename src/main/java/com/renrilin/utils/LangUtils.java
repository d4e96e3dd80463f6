/*
 * Small null-tolerant helpers: blank checks for strings and collections, membership by equals, a
 * sleep that keeps the interrupt, class creation chosen by system property, and one-line protobuf
 * text for logs.
 */
package com.renrilin.utils;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import java.util.Collection;
import java.util.Objects;

public class LangUtils {

    public static boolean hasValue(String s) {
        // Whitespace-only strings count as having no value, so "  " gives false.
        return s != null && !s.trim().isEmpty();
    }

    public static boolean hasElements(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    @SafeVarargs
    public static <T> boolean in(T value, T... values) {
        // A null array gives false. A null value matches a null element, since Objects.equals
        // treats two nulls as equal.
        if (values != null) {
            for (T v : values) {
                if (Objects.equals(value, v)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Sleeps, keeping the thread's interrupt flag when interrupted. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the flag again lets callers further up see the interruption. The sleep ends
            // early and nothing is thrown.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the implementation of {@code type}: the class named by the system property of the type's name when
     * one is set, else {@code defaultClassName}.
     */
    public static Object getImpl(Class<?> type, String defaultClassName) {
        // The property key is the type's fully qualified name, so one setting switches every
        // getImpl call for that type.
        String className = System.getProperty(type.getName(), defaultClassName);
        try {
            // Needs a no-argument constructor. A missing class or constructor, an access failure,
            // or a throwing constructor all become IllegalStateException naming both classes.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create " + className + " for " + type.getName(), e);
        }
    }

    /** @return the message on one line, for logs */
    public static String getLoggableMessageString(Message message) {
        // A null message gives null instead of throwing.
        return message == null ? null : TextFormat.shortDebugString(message);
    }
}
