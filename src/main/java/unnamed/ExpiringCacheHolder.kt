package unnamed

import java.util.concurrent.TimeUnit

class ExpiringCacheHolder(val delegate: ResponseCache) {
    constructor(capacity: Int, duration: Long, timeUnit: TimeUnit) : this(
        ResponseCache(
            CachePolicy.DEFAULT,
            capacity,
            duration,
            timeUnit
        )
    )

    /**
     * Defaults are a capacity of 5 and a duration of 5 minutes under CachePolicy.DEFAULT.
     */
    constructor() : this(5, 5, TimeUnit.MINUTES)
}
