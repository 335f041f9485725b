/*
 * A size-capped map guarded by the instance lock. The map runs in access order, so reads count as
 * use: with max 2, put a, put b, get a, put c drops b.
 */
package com.zalterix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most max entries; putting one more drops the least recently used.
 */
public class LruCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LruCache(final int max) {
        // Access order makes get reorder the map, so even reads change its structure; that is why
        // get is synchronized as well.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert; with max 0 or less the new entry is itself the eldest
                // and is dropped, so the cache stays empty.
                return size() > max;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }
}
