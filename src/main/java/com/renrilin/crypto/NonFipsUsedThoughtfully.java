/*
 * Annotation that requires a justification string on each method, constructor or type it marks;
 * CLASS retention keeps it in class files but hides it from reflection at run time.
 */
package com.renrilin.crypto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that deliberately uses non-FIPS crypto providers, with the reason why that is acceptable.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE })
public @interface NonFipsUsedThoughtfully {
    String justification();
}
