/*
 * Gives callers a per-key ReentrantLock so work on the same key runs one caller at a time while
 * different keys proceed in parallel. Entries in locks are reference-counted: acquireLock creates
 * one on first use, and releaseLock removes it once its count reaches zero. runLocked wraps a
 * loader call in that acquire, lock, unlock, release order.
 */
package jp.co.ralbedor.android.cypherdrm.license.licenseFolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import auth.error.AuthException;

public class KeyedLockManager {
    /**
     * Maps each key to its LockEntry. It is only touched inside the synchronized acquireLock and
     * releaseLock.
     */
    public final Map locks = new HashMap();

    public interface KeyLoader {
        Object load(String key);
    }

    public static class LockEntry {
        public ReentrantLock lock = new ReentrantLock();
        /**
         * Number of callers between acquireLock and releaseLock for this key. It includes callers
         * still waiting on the lock.
         */
        public int refCount = 0;
    }

    public final synchronized ReentrantLock acquireLock(String key) {
        LockEntry lockEntry;
        lockEntry = (LockEntry) this.locks.get(key);
        if (lockEntry == null) {
            lockEntry = new LockEntry();
            this.locks.put(key, lockEntry);
        }
        lockEntry.refCount++;
        return lockEntry.lock;
    }

    public final synchronized void releaseLock(String key) {
        LockEntry lockEntry = (LockEntry) this.locks.get(key);
        // Example: two callers acquire key A, so refCount is 2. The first release drops it to 1
        // and returns, and the second drops it to 0 and removes the entry. Releasing an unknown
        // key does nothing.
        if (lockEntry == null || --lockEntry.refCount > 0) {
            return;
        }
        this.locks.remove(key);
    }

    public Object runLocked(String key, KeyLoader keyLoader) {
        ReentrantLock acquireLock = acquireLock(key);
        // The count is raised before blocking on the lock and lowered only after unlock. That
        // keeps the entry in the map while any caller still uses it, so later callers get the same
        // lock object.
        acquireLock.lock();
        try {
            return keyLoader.load(key);
        } finally {
            acquireLock.unlock();
            releaseLock(key);
        }
    }

    /**
     * Returns null when runLocked throws AuthException. Any other exception passes through to the
     * caller.
     */
    public Object tryRun(String key, KeyLoader keyLoader) {
        try {
            // Marks AuthException as possible here so that the catch below compiles
            if (false) {
                throw (AuthException) null;
            }
            return runLocked(key, keyLoader);
        } catch (AuthException e) {
            return null;
        }
    }
}
