/*
 * Keeps a process-wide registry of protobuf message options in static concurrent maps, indexed by
 * message uid and by message class, plus a two-way mapping between message classes and legacy type
 * names. All writes go through the two synchronized register methods, so the uid check and the map
 * updates happen as one step. Lookups read the maps without locking and return null or false for
 * anything not registered. The legacy overload registers the options first, so a refused uid
 * leaves the legacy maps untouched.
 */
package com.lorbetec.proto.api;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of protobuf message classes by message uid. Each message class is registered once
 * with its options, and optionally with the type name of the legacy message it stands for.
 */
public class BaseMessageIdMap {
    /**
     * Keyed by boxed uid; the short arguments of the lookups below autobox to the same Short keys.
     */
    private static final Map<Short, Code42MessageOptions> optionsByUid = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Code42MessageOptions> optionsByClass = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> legacyTypeNameByClass = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> classByLegacyTypeName = new ConcurrentHashMap<>();
    /**
     * One shared instance handed out by getExtensionRegistry; nothing in this class adds
     * extensions to it.
     */
    private static final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();

    /**
     * Registers a message class under its uid. A uid already held by another class is refused.
     */
    public static synchronized void register(Code42MessageOptions options) {
        Code42MessageOptions existing = optionsByUid.get(options.getMessageUid());
        // The same class under the same uid passes and its options are replaced, so registering a
        // class twice is not an error; only a second class claiming the uid is refused.
        if (existing != null && existing.getClazz() != options.getClazz()) {
            throw new IllegalArgumentException("messageUid " + options.getMessageUid() + " is already registered for "
                    + existing.getClazz().getName());
        }
        optionsByUid.put(options.getMessageUid(), options);
        optionsByClass.put(options.getClazz(), options);
    }

    /**
     * Registers a message class that stands for the legacy message class named legacyTypeName.
     */
    public static synchronized void register(Code42MessageOptions options, String legacyTypeName) {
        register(options);
        legacyTypeNameByClass.put(options.getClazz(), legacyTypeName);
        classByLegacyTypeName.put(legacyTypeName, options.getClazz());
    }

    public static Code42MessageOptions getOptionsByClass(Class<?> clazz) {
        return optionsByClass.get(clazz);
    }

    public static Code42MessageOptions getOptionsByUid(short messageUid) {
        return optionsByUid.get(messageUid);
    }

    public static Code42MessageOptions getOptionsByMessage(Message message) {
        // Uses the exact runtime class of the message, so options registered for a supertype are
        // not found here.
        return getOptionsByClass(message.getClass());
    }

    public static boolean hasOptionsForUid(short messageUid) {
        return optionsByUid.containsKey(messageUid);
    }

    public static ExtensionRegistry getExtensionRegistry() {
        return extensionRegistry;
    }

    public static boolean hasLegacyTypeNameForMessage(Message message) {
        // Like the other message lookups, this matches the message's exact runtime class.
        return legacyTypeNameByClass.containsKey(message.getClass());
    }

    public static boolean hasMessageForLegacyTypeName(String legacyTypeName) {
        return classByLegacyTypeName.containsKey(legacyTypeName);
    }

    public static String getLegacyTypeNameForMessage(Message message) {
        return legacyTypeNameByClass.get(message.getClass());
    }
}
