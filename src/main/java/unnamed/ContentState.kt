package unnamed

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * How long a book may be read: without limit (Default), until a date (Expiration, the read-free
 * volume until its end: FreeVolume), no longer (Expired), or not at all, as it is not owned
 * (Invalid).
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
         * volume; an empty date means no limit.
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
                return Default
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
