/*
 * Implements a one-waiter parking slot held in one atomic field. The field is null when free, NONE
 * when acquired and idle, PENDING when a release arrived with no waiter, or the suspended
 * continuation. tryAcquire claims a free slot, and acquire parks on NONE. releaseNext either marks
 * the slot PENDING or resumes the parked continuation, and closeAndCheck resets the slot to NONE.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class WaitSlot : AbstractSlot<StateFlowImpl>() {
    @Volatile
    private var _state: Any? = null

    override fun tryAcquire(StateFlowImpl: StateFlowImpl): Boolean {
        // Only a null state can be claimed. A slot already in use returns false.
        if (STATE_UPDATER.get(this) != null) return false
        STATE_UPDATER.set(this, ChannelSupport.getNone())
        return true
    }

    /**
     * The coroutine parks only if the state is exactly NONE. On PENDING it resumes at once and
     * leaves PENDING in place.
     */
    suspend fun acquire() = suspendCancellableCoroutine<Unit> { scont ->
        if (!STATE_UPDATER.compareAndSet(this, ChannelSupport.getNone(), scont)) {
            scont.resume(Unit)
        }
    }

    override fun releaseSlot(StateFlowImpl: StateFlowImpl): Array<Continuation<Unit>> {
        STATE_UPDATER.set(this, null) // release
        return EmptyContinuationArray
    }

    fun releaseNext() {
        loop@ while (true) {
            // The loop retries whenever a concurrent update changes the state between the read and
            // the compare-and-set. A null state means nothing is acquired, so the call returns.
            val old = STATE_UPDATER.get(this) ?: return
            if (old === ChannelSupport.getPending()) return // already pending
            if (old === ChannelSupport.getNone()) { // we were in `set(none)`, try `set(pending)`
                if (STATE_UPDATER.compareAndSet(this, old, ChannelSupport.getPending())) return
                continue@loop
            }
            // otherwise, this was a `set(continuation)` that resumes now
            if (STATE_UPDATER.compareAndSet(this, old, ChannelSupport.getNone())) {
                (old as CancellableContinuation<Unit>).resume(Unit)
                return
            }
        }
    }

    /**
     * Resets the slot to the idle state and reports whether it had been marked pending.
     */
    fun closeAndCheck(): Boolean {
        // The !! assumes the slot was acquired, so the state is never null here.
        val oldState = STATE_UPDATER.getAndSet(this, ChannelSupport.getNone())!!
        return oldState === ChannelSupport.getPending()
    }

    companion object {
        private val STATE_UPDATER: AtomicReferenceFieldUpdater<WaitSlot, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(WaitSlot::class.java, Any::class.java, "_state")
    }
}
