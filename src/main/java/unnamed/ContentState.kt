package unnamed

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * How long a book may be read: until a date (Expiration, the read-free volume until its end:
 * FreeVolume; a purchased book without limit is an Expiration without label), no longer (Expired),
 * not at all, as it is not owned (Invalid), else Default (a read-free volume without end, a date
 * that does not parse).
 */
sealed class ContentState : Serializable {
    /** The limit as shown; empty without one. */
    open val text: String get() = ""

    object Default : ContentState() { private fun readResolve(): Any = Default }
    object Expired : ContentState() { private fun readResolve(): Any = Expired }
    object Invalid : ContentState() { private fun readResolve(): Any = Invalid }

    /** [label] is the last day and time of reading, as shown. */
    open class Expiration(val label: String) : ContentState() {
        override val text: String get() = label
    }

    class FreeVolume(label: String) : Expiration(label)

    companion object {
        private const val STORED = "yyyy-MM-dd HH:mm:ss"
        private const val SHOWN = "yyyy/MM/dd HH:mm"

        /**
         * The display limit applies to a purchased book, the free-volume end to a read-free
         * volume; an empty date means no limit: a purchased book is then read and downloaded as
         * under a limit, whose label stays empty.
         */
        @JvmStatic
        fun from(purchaseState: PurchaseState, displayLimit: ContentMeta, freeVolumeEnd: ContentMeta,
                 now: Date = Date()): ContentState {
            val limit = when (purchaseState) {
                PurchaseState.NOPURCHASE -> return Invalid
                PurchaseState.PURCHASED -> displayLimit.value
                PurchaseState.FREE_VOLUME_PURCHASED -> freeVolumeEnd.value
            }
            if (limit.isEmpty()) {
                return if (purchaseState == PurchaseState.PURCHASED) Expiration("") else Default
            }
            val end = SimpleDateFormat(STORED, Locale.US).parse(limit) ?: return Default
            if (!end.after(now)) {
                return Expired
            }
            val label = SimpleDateFormat(SHOWN, Locale.US).format(end)
            return if (purchaseState == PurchaseState.FREE_VOLUME_PURCHASED) FreeVolume(label) else Expiration(label)
        }
    }
}
