/*
 * Throwable helpers: addSuppressedSafely skips the call when both are the same object, and
 * stackTraceToString returns printStackTrace output as a string.
 */
package unnamed

import java.io.PrintWriter
import java.io.StringWriter

/** thisとexceptionが異なる場合、exceptionを抑制された例外として追加します。 */
@Suppress("NOTHING_TO_INLINE")
inline fun Throwable.addSuppressedSafely(exception: Throwable) {
    if (this !== exception) {
        Ud0.a.a(this, exception)
    }
}

/**
 * スタックトレースを取得します.
 */
fun Throwable.stackTraceToString(): String {
    val result = StringWriter()
    val writer = PrintWriter(result)
    this.printStackTrace(writer)
    writer.flush()
    return result.toString()
}
