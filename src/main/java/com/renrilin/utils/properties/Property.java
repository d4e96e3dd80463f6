/*
 * Runtime retention lets AProperty read this annotation by reflection from the field holding the
 * property instance.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a configuration property on a static field of a {@link PropertyContainer} class. The value is read from
 * the Java system property {@link #name()} when one is set, else {@link #defaultValue()} (or null with
 * {@link #defaultToNull()}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    /**
     * Also the system property key that getValue looks up, and the name used in its messages.
     */
    String name();

    /**
     * Parsed by the property's own parse each time neither a set value nor a system property
     * applies.
     */
    String defaultValue() default "";

    boolean defaultToNull() default false;

    boolean requiresRestart() default false;
}
