/*
 * Keeps a process-wide set of legacy message uids that callers add with register and test with
 * hasUid. The set is concurrent, so registering and lookups may happen from any thread without
 * extra locking.
 */
package com.renrilin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uids of the legacy (non protobuf) messages, registered by their callers.
 */
public class BaseLegacyMessageIdMap {
    /**
     * A duplicate uid has no effect, and nothing is ever removed.
     */
    private static final Set<Integer> uids = ConcurrentHashMap.newKeySet();

    public static void register(int uid) {
        uids.add(uid);
    }

    public static boolean hasUid(int uid) {
        return uids.contains(uid);
    }
}
