package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

abstract class CoroutineBuilders {


    companion object {
        /**
         * When start.c() is true, a LazyCoroutine holding the block is built. Otherwise a
         * StandaloneCoroutine is built.
         */
        fun launchInScope(
            scope: CoroutineScopeOwner,
            context: CoroutineContext = EmptyCoroutineContext,
            start: FD = FD.DEFAULT,
            block: suspend CoroutineScopeOwner.() -> Unit
        ): OH {
            val newContext = CoroutineContextUtil.newScopeContext(scope, context)
            val coroutine =
                if (start.c()) LazyCoroutine(newContext, block)
                else StandaloneCoroutine(newContext, true)
            // The coroutine serves as both the receiver and the completion of block.
            coroutine.start(start, coroutine, block)
            return coroutine
        }
        /**
         * Same shape as launchInScope, building ScopedCoroutine or ProducerCoroutine instead.
         */
        fun produceInScope(
            scope: CoroutineScopeOwner,
            context: CoroutineContext = EmptyCoroutineContext,
            start: FD = FD.DEFAULT,
            block: suspend CoroutineScopeOwner.() -> Unit
        ): ParentContext {
            val newContext = CoroutineContextUtil.newScopeContext(scope, context)
            val coroutine =
                if (start.c()) ScopedCoroutine(newContext, block)
                else ProducerCoroutine(newContext, true)
            coroutine.start(start, coroutine, block)
            return coroutine
        }

        public suspend fun <T> withContextScope(
            context: CoroutineContext,
            block: suspend CoroutineScopeOwner.() -> T
        ): T = suspendCoroutineUninterceptedOrReturn { uCont ->
            // compute new context
            val oldContext = uCont.context
            val newContext = CoroutineContextUtil.mergeContexts(oldContext, context)
            // always check for cancellation of new context
            newContext.ensureActive()
            // FAST PATH #1 -- new context is the same as the old one
            if (newContext === oldContext) {
                // Same context, so the block runs in the caller's frame and may return its result
                // without suspending.
                val coroutine = DispatchedCoroutine(newContext, uCont)
                return@suspendCoroutineUninterceptedOrReturn startUndispatchedOrReturn(coroutine, coroutine, block)
            }
            // FAST PATH #2 -- the new dispatcher is the same as the old one
            if (newContext[ContinuationInterceptor] == oldContext[ContinuationInterceptor]) {
                val coroutine = UndispatchedCoroutine(newContext, uCont)
                // There are changes in the context, so this thread needs to be updated
                val undispatchedContext = coroutine.context
                // Thread context elements are installed only while the block starts. finally
                // restores them even if it throws or suspends.
                val oldValue = updateThreadContext(undispatchedContext, null)
                try {
                    return@suspendCoroutineUninterceptedOrReturn startUndispatchedOrReturn(coroutine, coroutine, block)
                } finally {
                    restoreThreadContext(undispatchedContext, oldValue)
                }
            }
            // SLOW PATH -- use new dispatcher
            val coroutine = DispatchedCoroutine(newContext, uCont)
            // A different dispatcher: the block is started cancellable on it, and getResult
            // suspends the caller, which resumes on its own dispatcher when the block completes.
            block.startCoroutineCancellable(coroutine, coroutine)
            coroutine.getResult()
        }
    }
}
