package unnamed

import com.google.gson.Gson

class ReadingPositionBatch(
    private val positions: MutableList<ReadingPosition>
) {
    /**
     * Returns the live list, so a caller's changes show up in toJsonString.
     */
    fun getPositions(): MutableList<ReadingPosition> =  positions

    fun toJsonString(): String {
        return Gson().toJson(positions)
    }
}
