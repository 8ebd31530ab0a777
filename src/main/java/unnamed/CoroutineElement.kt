/*
 * Base for coroutine context elements that all share one Key, so a context holds at most one of
 * them and adding another replaces the first.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 非同期処理のエレメントの抽象クラス
 *
 */
abstract class CoroutineElement protected constructor() :
        AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<CoroutineElement>
}
