/*
 * A LinkedHashMap in access order that evicts its least recently used entry once it holds more
 * than maxSize entries.
 */
package com.alrotra.in.g;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * thread unsafe
 *
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LruMap(int initialCapacity, int maxSize) {
        super(initialCapacity, 0.75f, true);
        // Non-positive sizes fall back to 1000.
        if (maxSize <= 0) {
            maxSize = 1000;
        }
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return this.size() > maxSize;
    }
}
