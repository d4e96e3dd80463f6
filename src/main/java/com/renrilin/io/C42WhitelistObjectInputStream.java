/*
 * Deserializes Java objects while rejecting any class whose name is outside a fixed set of value
 * types. Every class descriptor read from the stream passes through resolveClass. It checks the
 * name before the default lookup and otherwise throws InvalidClassException, which ends the
 * readObject call.
 */
package com.renrilin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * An ObjectInputStream that resolves only a whitelist of plain value classes (strings, dates, boxed primitives,
 * numbers and primitive arrays), so reading untrusted bytes can never instantiate any other class.
 */
public class C42WhitelistObjectInputStream extends ObjectInputStream {

    /**
     * Names are compared in the form ObjectStreamClass reports, so arrays appear in JVM form such
     * as "[B". Number is listed because reading an Integer also resolves the descriptor of its
     * serializable superclass Number.
     */
    private static final Set<String> WHITELIST = Set.of(
        String.class.getName(), java.util.Date.class.getName(), Number.class.getName(),
        Boolean.class.getName(), Byte.class.getName(), Character.class.getName(), Short.class.getName(),
        Integer.class.getName(), Long.class.getName(), Float.class.getName(), Double.class.getName(),
        byte[].class.getName(), char[].class.getName(), short[].class.getName(), int[].class.getName(),
        long[].class.getName(), float[].class.getName(), double[].class.getName(), boolean[].class.getName(),
        String[].class.getName());

    public C42WhitelistObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!WHITELIST.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Class not allowed in this stream");
        }
        // The default resolution runs only after the name has passed the check.
        return super.resolveClass(desc);
    }
}
