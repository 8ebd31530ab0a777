package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool

class ExpiringCacheHolder(val delegate: RealConnectionPool) {
    constructor(capacity: Int, duration: Long, timeUnit: TimeUnit) : this(
        RealConnectionPool(
            TaskRunner.INSTANCE,
            capacity,
            duration,
            timeUnit
        )
    )

    /**
     * Defaults are a capacity of 5 and a duration of 5 minutes under TaskRunner.INSTANCE.
     */
    constructor() : this(5, 5, TimeUnit.MINUTES)
}
