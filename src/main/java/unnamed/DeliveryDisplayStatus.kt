package unnamed

/** Whether a volume is still delivered ([ContentInfo2.isUnavailable]), from its end-of-sales code. */
enum class DeliveryDisplayStatus {
    AVAILABLE, UNAVAILABLE;

    companion object {
        fun from(flag: SalesFlag): DeliveryDisplayStatus =
            if (flag == SalesFlag.END_OF_SALES) UNAVAILABLE else AVAILABLE

        /** The stored code: 1 is END_OF_SALES, as in [SalesFlag]. */
        fun from(value: Int): DeliveryDisplayStatus = from(SalesFlag.from(value))
    }
}
