/*
 * Hands out one shared lock object per string key, stored in a static concurrent map.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public abstract class StringLocks {
    public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * The fast path returns a lock that already exists. Otherwise putIfAbsent settles a race, so
     * concurrent callers with the same key all receive the lock that won.
     */
    public static Object getLock(String key) {
        Object lock = locks.get(key);
        if (lock != null) {
            return lock;
        }

        lock = new Object();
        final Object existing = locks.putIfAbsent(key, lock);
        if (existing != null) {
            return existing;
        }
        return lock;
    }
}
