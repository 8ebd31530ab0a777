/*
 * An abstract coroutine context element that can be closed; its Key finds elements stored under
 * CoroutineElement.Key and casts them to this type, giving null otherwise.
 */
package unnamed

import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey

abstract class CloseableContextElement : CoroutineElement(), Closeable {
    @OptIn(ExperimentalStdlibApi::class)
    companion object Key : AbstractCoroutineContextKey<CoroutineElement, CloseableContextElement>(
        CoroutineElement.Key,
        { it as? CloseableContextElement }
    )
}
