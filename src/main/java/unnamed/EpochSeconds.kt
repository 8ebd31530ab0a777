/*
 * Wraps a count of whole seconds since the Unix epoch, taken from the current clock or parsed from
 * a date string, and returns it as a Long, as a decimal string or wrapped in ContentMeta.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class EpochSeconds(private val epochSeconds: Long) : Serializable {

    /**
     * Milliseconds are truncated to whole seconds, so 1700000000999 ms becomes 1700000000.
     */
    constructor() : this(TimeUnit.MILLISECONDS.toSeconds(Date().time))

    fun toEpochSecondsText(): ContentMeta {
        return ContentMeta(epochSeconds.toString())
    }

    @Suppress("unused")
    fun getEpochSeconds(): Long {
        return epochSeconds
    }

    fun toSecondsString(): String {
        return epochSeconds.toString()
    }

    companion object Factory {
        fun parse2(date: String, format: String = "yyyy-MM-dd HH:mm:ss"): EpochSeconds? {
            val epochSeconds = try {
                // Parsing uses the formatter's default time zone. A null parse result or any
                // thrown exception makes parse2 return null, and exceptions are logged first.
                val parsedDate = SimpleDateFormat(format, Locale.JAPAN).parse(date) ?: return null
                val utcDate = Calendar.getInstance()
                utcDate.time = parsedDate
                TimeUnit.MILLISECONDS.toSeconds(utcDate.timeInMillis)
            } catch (e: Exception) {
                Log.e("invalid date was passed.")
                return null
            }

            return EpochSeconds(epochSeconds)
        }
    }
}
