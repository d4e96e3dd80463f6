/*
 * Looks up the generated request_id accessors by reflection once per class and keeps the result in
 * two concurrent caches. Absence is cached too, so a class without the method is not searched
 * again. The getter lookup throws on a miss, while the setter lookup returns null.
 */
package com.renrilin.messaging.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches, per protobuf class, the generated accessors of the request_id field: getRequestId() on
 * messages and setRequestId(long) on builders.
 */
public class RequestIdMethodCache {
    /**
     * Values are Optional because ConcurrentHashMap cannot hold null, and an empty Optional
     * records a class known to lack the method.
     */
    private static final Map<Class<?>, Optional<Method>> getters = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> setters = new ConcurrentHashMap<>();

    /**
     * @throws NoSuchMethodException if the message class has no getRequestId()
     */
    public static Method obtainGetRequestIdMethodForClass(Class<?> messageClass) throws NoSuchMethodException {
        Optional<Method> m = getters.computeIfAbsent(messageClass, c -> find(c, "getRequestId"));
        // A cached empty result still throws each time, with the class name in the message, for
        // example "Foo.getRequestId()".
        return m.orElseThrow(() -> new NoSuchMethodException(messageClass.getName() + ".getRequestId()"));
    }

    /**
     * @return the builder's setRequestId(long), or null if it has none
     */
    public static Method obtainSetRequestIdMethodForClass(Class<?> builderClass) {
        // The parameter must be the primitive long; a setter taking Long or int is not found.
        return setters.computeIfAbsent(builderClass, c -> find(c, "setRequestId", long.class)).orElse(null);
    }

    private static Optional<Method> find(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included.
            return Optional.of(clazz.getMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }
}
