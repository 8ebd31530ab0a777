/*
 * A lazy value whose initializer runs without locking on the first read. The result is then kept
 * and the initializer is dropped.
 */
package unnamed

import java.io.Serializable

@Suppress("UNCHECKED_CAST")
class UnsafeLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {

    private var initializer: (() -> T)? = initializer
    private var _value: Any? = UninitializedValue

    override val value: T
        get() {
            if (_value === UninitializedValue) {
                // If the initializer throws, the sentinel and the initializer both stay in place,
                // so the next read tries again.
                _value = initializer!!()
                initializer = null
            }
            @Suppress("UNCHECKED_CAST")
            return _value as T
        }

    override fun isInitialized() = _value !== UninitializedValue

    override fun toString(): String =
        if (isInitialized()) value.toString() else "Lazy value not initialized yet."

}
