/*
 * Wraps a list of reading positions to resend and serializes that same list to JSON with Gson.
 */
package unnamed

import com.google.gson.Gson

class ReadingPositionBatch(
    private val positions: MutableList<ReadingPositionResendData>
) {
    fun getPositions(): MutableList<ReadingPositionResendData> =  positions

    fun toJsonString(): String {
        return Gson().toJson(positions)
    }
}
