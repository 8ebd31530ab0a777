/*
 * A named, prioritised task that can sit in at most one queue. Once its queue is set, only the
 * same instance may be assigned again; any other value, null included, throws.
 */
package unnamed

abstract class QueuedTask(val name:String,val cancelable:Boolean = true){

    var scheduledTime = -1L
    var queue :LogSource? = null
        set(value) {
            if(field === value)
                return
            if (field != null)
                throw IllegalStateException("task is in multiple queues")
            field = value
        }

    abstract val priority : Long

    override fun toString() =name

}
