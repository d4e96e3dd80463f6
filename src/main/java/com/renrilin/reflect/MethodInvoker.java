/*
 * Calls a named public method by reflection, finding it from the target's runtime class and the
 * runtime classes of the arguments. Found Method objects go into a two-level cache, so later calls
 * with the same class, name and argument types skip the lookup. Helper methods turn member names
 * into getter names and back.
 */
package com.renrilin.reflect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Invokes public methods by name on an object through reflection, using the runtime classes of the
 * target and the params to find the method. Found methods are cached.
 * 
 * <pre>Usage:
 * Cryptor crypt = (Cryptor)MethodInvoker.invoke(c, "getContentKey");
 * </pre>
 * 
 * Only methods are invoked here, fields are not read.
 */
public final class MethodInvoker {

    private static final Logger log = LoggerFactory.getLogger(MethodInvoker.class);
    /**
     * The outer key is the class name, a dot and the method name, such as
     * "java.lang.String.indexOf". The inner key is the argument class names joined with no
     * separator, so "java.lang.String" for one String argument. It is read and written only under
     * its own monitor.
     */
    private static final HashMap<String, Map<String, Method>> methodCache = new HashMap<>();

    private MethodInvoker() {}

    private static String getMethodName(Object target, String methodName) {
        return target.getClass().getName() + "." + methodName;
    }

    public static Object invoke(Object target, String methodName) throws Throwable {
        return invoke(target, methodName, new Object[0]);
    }

    /**
     * standard using reflection call for a method of type methodName with the given params
     */
    public static Object invoke(Object target, String methodName, Object[] params) throws Throwable {
        // Class.getMethod matches declared parameter types exactly, so an Integer argument finds a
        // method declared with Integer but not one declared with int or Object. A null element in
        // params fails with a NullPointerException inside buildParamTypes.
        Class<?>[] paramTypes = buildParamTypes(params);
        Object value;

        if (log.isTraceEnabled()) {
            log.trace("methodName={}, flattened params={}", methodName, flattenParamTypes(paramTypes));
        }

        Method method = getMethod(target, methodName, paramTypes);
        try {
            value = (method != null) ? method.invoke(target, params) : null;
        } catch (InvocationTargetException e) {
            // The exception thrown inside the called method is rethrown as it is, not wrapped by
            // reflection.
            throw e.getTargetException();
        }

        return value;
    }

    public static Object get(Object target, String memberName) throws Throwable {
        // Example: memberName "name" becomes "getName", which is called with no arguments.
        return invoke(target, toGetter(memberName));
    }

    public static String toMember(String method) {
        return stripPrefix(method);
    }

    public static String toGetter(String member) {
        return addPrefix("get", member);
    }

    private static Method getMethod(Object target, String methodName, Class<?>[] paramTypes) throws NoSuchMethodException {
        Method method = null;
        String fullMethodName = getMethodName(target, methodName);

        // HashMap is not thread-safe, so lookup and insert share one lock on the cache. If
        // getMethod throws NoSuchMethodException, nothing is cached and the exception reaches the
        // caller.
        synchronized (methodCache) {
            Map<String, Method> signatures = methodCache.get(fullMethodName);
            if (signatures != null)
                method = signatures.get(flattenParamTypes(paramTypes));
            if (method == null) {
                method = target.getClass().getMethod(methodName, paramTypes);
                if (signatures == null) {
                    signatures = new HashMap<>();
                    methodCache.put(fullMethodName, signatures);
                }
                signatures.put(flattenParamTypes(paramTypes), method);
            }
        }
        return method;
    }

    private static Class<?>[] buildParamTypes(Object[] params) {
        int num = params.length;
        Class<?>[] paramTypes = new Class[num];
        for (int i = 0; i < num; i++)
            paramTypes[i] = params[i].getClass();
        return paramTypes;
    }

    private static String flattenParamTypes(Class<?>[] paramTypes) {
        StringBuilder buffer = new StringBuilder();
        if (paramTypes != null) {
            for (Class<?> element : paramTypes)
                buffer.append(element.getName());
        }
        return buffer.toString();
    }

    private static String stripPrefix(String s) {
        // Example: "setFoo" gives "foo", and "getURL" gives "URL" because decapitalize keeps names
        // whose first two letters are both uppercase.
        if (s.startsWith("set") || s.startsWith("get")) {
            s = s.substring(3);
        }
        return decapitalize(s);
    }

    private static String addPrefix(String prefix, String s) {
        // s must have at least one character, since substring(0, 1) needs it.
        return prefix + s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private static String decapitalize(final String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        char[] chars = name.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        return new String(chars);
    }
}
