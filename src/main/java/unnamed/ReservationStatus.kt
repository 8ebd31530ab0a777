package unnamed

/** What the library shows of a reservation: a reserved volume, one that can be reserved, or none. */
enum class ReservationStatus {
    NONE, RESERVABLE, RESERVED;

    companion object {
        /** A reservation counts first, then the pre-order offer. */
        @JvmStatic
        fun from(preOrdering: PreOrderState, bookReserved: ReservationState): ReservationStatus =
            when {
                bookReserved == ReservationState.RESERVED -> RESERVED
                preOrdering == PreOrderState.RESERVABLE -> RESERVABLE
                else -> NONE
            }
    }
}
