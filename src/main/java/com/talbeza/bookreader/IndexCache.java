/*
 * Keeps parsed CfiIndex trees by document href in an LruCache with a per-entry weight.
 */
package com.talbeza.bookreader;

import android.util.LruCache;

public class IndexCache {

    public final LruCache<String, CfiIndex> cache;

    public IndexCache(int maxSize) {
        cache = new LruCache<String, CfiIndex>(maxSize) {
            @Override
            public int sizeOf(String key, CfiIndex value) {
                // Weight is twice the tag name and id characters in the tree, so maxSize counts
                // those units, not entries.
                return value.getRoot().countTextLength() * 2;
            }
        };
    }

    public CfiIndex get(String href) {
        return cache.get(href);
    }

    public void put(String href, CfiIndex nodes) {
        cache.put(href, nodes);
    }

    public void clear() {
        cache.evictAll();
    }
}
