package unnamed

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A date and time of the book data (purchase, last read, end of sale ...), kept as the text that
 * the server and the DB give ("yyyy-MM-dd HH:mm:ss"); empty when there is none. Unix-time text
 * (seconds, as last_read_unixtime and EpochSeconds give it) is turned into that form; text in
 * another form is refused.
 */
class ContentMeta(text: String) : Serializable {

    val value: String =
        if (text.isNotEmpty() && text.all { it.isDigit() }) format().format(Date(text.toLong() * 1000)) else text

    /** Now. */
    constructor() : this(format().format(Date()))

    init {
        if (value.isNotEmpty()) {
            format().parse(value)
        }
    }

    /** The time as a Date; null when there is none. */
    val date: Date?
        get() = if (value.isEmpty()) null else format().parse(value)

    /** The same text, for SQL comparisons with the stored times. */
    val formattedTime: String
        get() = value

    companion object {
        private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

        private fun format() = SimpleDateFormat(PATTERN, Locale.US).apply { isLenient = false }
    }

    /** True once the time has come; false when there is none. */
    val isExpired: Boolean
        get() = date?.let { !it.after(Date()) } ?: false

    /** The time as shown ("yyyy/MM/dd HH:mm"); empty when there is none. */
    val endTimeText: String
        get() = date?.let { SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(it) } ?: ""
}
