package com.mivanor.wisepad.sdk.manager.cipher;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the cipher to use for a requested strategy, keeping one instance per strategy class.
 */
public class CipherProvider {

    private static final CipherProvider INSTANCE = new CipherProvider();

    /**
     * Keyed by exact runtime class, so a subclass gets its own entry.
     */
    private final ConcurrentHashMap<Class<?>, CipherStrategy> strategies = new ConcurrentHashMap<>();

    private CipherProvider() {
    }

    public static CipherProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the kept instance of the requested strategy's class, keeping the given one when
     * none is kept yet.
     */
    public CipherStrategy select(CipherStrategy requested) {
        if (requested == null) {
            throw new IllegalArgumentException("no cipher strategy given");
        }
        // putIfAbsent makes the first instance of a class win, even under concurrent calls. A
        // later instance of that class is never used, whatever state it holds.
        CipherStrategy kept = strategies.putIfAbsent(requested.getClass(), requested);
        return kept != null ? kept : requested;
    }
}
