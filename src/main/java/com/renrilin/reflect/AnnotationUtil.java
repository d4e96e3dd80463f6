package com.renrilin.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Function;

public class AnnotationUtil {

    /**
     * Reflection methods to read annotations for a given bean
     * 
     * These methods pull the property info for a method from the getter property.
     * 
     * 
     *   To declare a Property you must annotate its getter.
     *   
     *   <code>public class Foo {
     *  @CustomPropertyAnnotation
     *  public String getTestProperty();
     *  public void setTestProperty(String t);
     *}</code>
     * 
     * Attempting to annotate a setter directly will not work.
     */
    public static <T extends Annotation> Method findAnnotatedGetterProperty(Class<?> cls, Class<T> annotation) {
        // getMethods covers public methods, inherited ones included. The first match in its
        // unspecified order is returned, or null if none matches.
        for (Method m : cls.getMethods()) {
            if (isGetter(m) && m.getAnnotation(annotation) != null) {
                return m;
            }
        }
        return null;
    }

    public static <T extends Annotation> Method findAnnotatedGetterProperty(Object obj, Class<T> annotation) {
        return findAnnotatedGetterProperty(obj.getClass(), annotation);
    }

    /**
     * Walks superclasses only, not interfaces. Returns null when no class up to Object carries the
     * annotation.
     */
    public static <T extends Annotation> T getClassAnnotation(Class<?> cls, Class<T> annotation) {

        // search the class for an annotation
        if (cls.isAnnotationPresent(annotation)) {
            return cls.getAnnotation(annotation);
        }

        // keep looking at the superclass if there is one
        if (cls.getSuperclass() == null) {
            return null;
        }
        return getClassAnnotation(cls.getSuperclass(), annotation);
    }

    public static <T extends Annotation> T getClassAnnotation(Object obj, Class<T> annotation) {
        return getClassAnnotation(obj.getClass(), annotation);
    }

    public <T extends Annotation, R> Optional<R> getClassAnnotationValue(Object obj, Class<T> annotation, Function<T, R> valueMapper) {
        return Optional.ofNullable(getClassAnnotation(obj, annotation)).map(valueMapper);
    }


    // Internal
    private static boolean isGetter(Method m) {
        // Any public no-argument, non-void method whose name starts with "get" counts, bare "get"
        // included. Boolean "is" getters are not considered.
        return m.getParameterCount() == 0 && m.getName().startsWith("get") && (m.getReturnType() != void.class);
    }
}
