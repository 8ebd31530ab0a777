package unnamed

import java.io.File

/**
 * Returns the path of this file, followed by [other] and [reason] when they are not null.
 */
internal fun File.formatMessage(other: File?, reason: String?): String =
    buildMessage(other, reason)

/**
 * For files a and b and reason "busy" this yields "a -> b: busy"; null parts are omitted.
 */
internal fun File.buildMessage(other: File?, reason: String?): String = buildString {
    append(this@buildMessage)
    if (other != null) {
        append(" -> ")
        append(other)
    }
    if (reason != null) {
        append(": ")
        append(reason)
    }
}
