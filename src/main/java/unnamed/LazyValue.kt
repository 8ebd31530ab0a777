/*
 * Computes a value once on first read and caches it in the volatile field b. A compare-and-set on
 * b publishes the result, so when several threads race, only the first stored result is kept and
 * returned to later readers.
 */
package unnamed

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class LazyValue(initializer: () -> Any?) : Lazy<Any?>, Serializable {
    @Volatile
    private var initializer: (() -> Any?)? = initializer
    @Volatile
    private var b: Any? = UninitializedValue
    // Set to the uninitialized marker at construction; not read here.
    private val initialMarker: Any = UninitializedValue

    override val value: Any?
        get() {
            if (b === UninitializedValue) {
                initializer?.let {
                    val newValue = it()
                    // A thread that loses the race discards its own result and falls through to
                    // return the value the winner stored.
                    if (valueUpdater.compareAndSet(this, UninitializedValue, newValue)) {
                        initializer = null
                        return newValue
                    }
                }
            }
            return b
        }

    override fun isInitialized(): Boolean = b !== UninitializedValue
    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    companion object {
        /**
         * The updater finds the field by the name "b", so renaming that field breaks this lookup
         * at runtime.
         */
        private val valueUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LazyValue::class.java,
            Any::class.java,
            "b"
        )

    }
}
