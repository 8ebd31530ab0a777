package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * A null value is stored as Sentinels.NULL_STATE. Null therefore means only "no expected value"
 * inside updateState.
 */
class StateFlowImpl(
    initialState: Any? // T | NULL
) : AbstractSlotFlow<WaitSlot>(), MutableValueFlow, Collectable, FusibleSource {
    @Volatile
    private var _state: Any? = initialState // T | NULL

    @JvmField
    var sequence = 0 // serializes updates, value update is in process when sequence is odd

    override var value: Any?
        get() {
            val state = stateUpdater.get(this)
            return if (state === Sentinels.NULL_STATE) null else state
        }
        set(value) { updateState(null, value ?: Sentinels.NULL_STATE) }

    override fun compareAndSet(expect: Any?, update: Any?): Boolean =
        updateState(expect ?: Sentinels.NULL_STATE, update ?: Sentinels.NULL_STATE)

    /**
     * With expectedState null the set is unconditional; otherwise it is a compare-and-set. Equal
     * values do not wake collectors.
     */
    fun updateState(expectedState: Any?, newState: Any?): Boolean {
        var curSequence: Int
        var curSlots: Array<WaitSlot?>?
        synchronized(this) {
            val oldState = stateUpdater.get(this)
            if (expectedState != null && oldState != expectedState) return false // CAS support
            if (oldState == newState) return true // Don't do anything if value is not changing, but CAS -> true
            stateUpdater.set(this, newState)
            curSequence = sequence
            // Another caller is already firing. Adding 2 keeps the sequence odd and tells it to
            // loop again, for example 3 becomes 5, so this caller returns without notifying.
            if (curSequence and 1 != 0) { // update is already in process
                sequence = curSequence + 2 // change sequence to notify slots
                return true // updated
            }
            curSequence += 1
            sequence = curSequence // make sequence odd
            curSlots = slots // read current reference to collectors under lock
        }
        /*
           Fire value updates outside of the lock.
           Loop until we're done firing all the changes, so that concurrent updates are fired sequentially.
         */
        while (true) {
            curSlots?.forEach {
                it?.releaseNext()
            }
            // check if the value was updated again while we were updating the old one
            synchronized(this) {
                // Slots are reread each round because collectors may have joined or left
                // meanwhile.
                if (sequence == curSequence) { // nothing changed, we are done
                    sequence = curSequence + 1 // make sequence even again
                    return true // done, updated
                }
                // reread everything for the next loop under the lock
                curSequence = sequence
                curSlots = slots
            }
        }
    }

    override fun newSlotArray(size: Int): Array<WaitSlot?> = arrayOfNulls(size)

    override fun createSlot(): WaitSlot {
        return WaitSlot()
    }

    override suspend fun collect(collector: Collector) {
        val slot = allocateSlot()
        try {
            val job = coroutineContext[JobElement.Key]
            // NULL_STATE is never null, so null here guarantees the first value is always emitted.
            var oldState: Any? = null // previously emitted T!! | NULL (null -- nothing emitted yet)
            // The loop is arranged so that it starts delivering current value without waiting first
            while (true) {
                val newState = stateUpdater.get(this)
                job?.ensureActive()
                // always check for cancellation

                // Conflate value emissions using equality
                if (oldState == null || oldState != newState) {
                    collector.emit(if (newState === Sentinels.NULL_STATE) null else newState)
                    oldState = newState
                }
                // Note: if awaitPending is cancelled, then it bails out of this loop and calls freeSlot
                if (!slot.takePending()) { // try fast-path without suspending first
                    slot.awaitPending() // only suspend for new values when needed
                }
            }
        } finally {
            // Runs on cancellation or a collector exception too, so the slot is always returned.
            freeSlot(slot)
        }
    }

    /**
     * Never suspends. It only sets value, and equal values are dropped.
     */
    override suspend fun emit(value: Any?) {
        this.value = value
    }

    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: OverflowStrategy): Collectable =
        ChannelSupport.buffered(this, context, capacity, onBufferOverflow)

    companion object {
        // Atomic access to the "_state" field, found by its name
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<StateFlowImpl, Any> =
            AtomicReferenceFieldUpdater.newUpdater(StateFlowImpl::class.java, Any::class.java, "_state")
    }
}
