/*
 * Tests two reflection helpers on a small bean. MethodInvoker calls methods and getters by name.
 * AnnotationUtil finds an annotated getter or a class-level annotation. Base carries Marker on the
 * class, and Bean extends Base and marks its getter and setter.
 */
package com.renrilin.reflect;

import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static org.junit.jupiter.api.Assertions.*;

public class ReflectionHelpersTest {

    /**
     * Runtime retention is what lets reflection see the annotation at all.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Marker {
        String value() default "";
    }

    @Marker("base")
    public static class Base {
    }

    public static class Bean extends Base {
        private String name = "Ann";

        @Marker
        public String getName() {
            return name;
        }

        @Marker
        public void setName(String name) {
            this.name = name;
        }

        public String greet(String who, Integer times) {
            // repeat copies the phrase with its trailing space and trim drops the last one, so
            // times 2 gives "Bo greets Cy Bo greets Cy".
            return (name + " greets " + who + " ").repeat(times).trim();
        }

        public void fail() {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    void invokesMethodsAndGettersByName() throws Throwable {
        Bean bean = new Bean();
        // The property name "name" reaches getName.
        assertEquals("Ann", MethodInvoker.get(bean, "name"));
        MethodInvoker.invoke(bean, "setName", new Object[] { "Bo" });
        assertEquals("Bo greets Cy Bo greets Cy", MethodInvoker.invoke(bean, "greet", new Object[] { "Cy", 2 }));
        // again, from the method cache
        assertEquals("Bo greets Di", MethodInvoker.invoke(bean, "greet", new Object[] { "Di", 1 }));
        // The exception thrown inside the called method comes out as IllegalStateException itself,
        // not wrapped.
        assertThrows(IllegalStateException.class, () -> MethodInvoker.invoke(bean, "fail"));
        // Calling greet with one argument matches no method, so NoSuchMethodException is thrown.
        assertThrows(NoSuchMethodException.class, () -> MethodInvoker.invoke(bean, "greet", new Object[] { "Cy" }));
        // toMember drops a get or set prefix; "setURL" gives "URL" with its capitals kept.
        assertEquals("name", MethodInvoker.toMember("getName"));
        assertEquals("URL", MethodInvoker.toMember("setURL"));
    }

    @Test
    void findsAnnotatedGettersAndClassAnnotations() throws Exception {
        assertEquals(Bean.class.getMethod("getName"), AnnotationUtil.findAnnotatedGetterProperty(new Bean(), Marker.class));
        // Passing Base.class finds nothing, because Base declares no getters.
        assertNull(AnnotationUtil.findAnnotatedGetterProperty(Base.class, Marker.class));
        // Marker is not marked @Inherited, so Bean.class.getAnnotation would return null, yet the
        // helper still finds Base's value.
        assertEquals("base", AnnotationUtil.getClassAnnotation(new Bean(), Marker.class).value());
        assertNull(AnnotationUtil.getClassAnnotation(String.class, Marker.class));
    }
}
