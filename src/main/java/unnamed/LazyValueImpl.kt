/*
 * Computes a value once, on first access, with double-checked locking against a sentinel. After
 * initialization the volatile fast path skips the lock, and the recheck inside the lock keeps two
 * threads from both running the initializer. The lock defaults to this instance.
 */
package unnamed

import java.io.Serializable

class LazyValueImpl<T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    var initializer: (() -> T)? = initializer
    @Volatile var storedValue: Any? = UninitializedValue
    val lock: Any = lock ?: this

    override val value: T
        get() {
            val v1 = storedValue
            if (v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return v1 as T
            }

            return synchronized(lock) {
                val v2 = storedValue
                if (v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (v2 as T)
                } else {
                    val typedValue = initializer!!()
                    storedValue = typedValue
                    // Dropping the initializer frees whatever it captured.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = storedValue !== UninitializedValue

    /**
     * Does not trigger initialization.
     */
    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
