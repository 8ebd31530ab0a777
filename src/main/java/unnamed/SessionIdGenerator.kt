package unnamed

import java.util.UUID

/**
 * Makes the id that ties the analytics events of one playback session together.
 */
class SessionIdGenerator {
    companion object {
        fun generateId(): String = UUID.randomUUID().toString().replace("-", "")
    }
}
