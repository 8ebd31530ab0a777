/*
 * Logging helpers for queued tasks. log writes the source label, the message padded to 22
 * characters and the task name to CachePolicy's logger at FINE level. formatDuration rounds
 * nanoseconds to µs, ms or s and right-aligns the result in six characters.
 */
package unnamed

import java.util.logging.Logger

internal fun log(task: QueuedTask, source: LogSource, message: String) = task.writeLog(source, message)

internal fun formatDuration(ns: Long): String {
    val s = when {
        ns <= -999_500_000L -> "${(ns - 500_000_000) / 1_000_000_000} s "
        ns <= -999_500L -> "${(ns - 500_000) / 1_000_000} ms"
        ns <= 0L -> "${(ns - 500) / 1_000} \u00b5s"
        // Rounds half up per unit, for example 1_500 ns gives (1_500 + 500) / 1_000 = 2 µs.
        ns < 999_500L -> "${(ns + 500) / 1_000} \u00b5s"
        ns < 999_500_000L -> "${(ns + 500_000) / 1_000_000} ms"
        else -> "${(ns + 500_000_000) / 1_000_000_000} s "
    }
    return String.format("%6s", s)
}

private fun QueuedTask.writeLog(source: LogSource, message: String) {
    val logger: Logger = CachePolicy.logger
    logger.fine("${source.label} ${String.format("%-22s", message)}: $name")
}
