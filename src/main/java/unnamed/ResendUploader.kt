/*
 * Reads all stored resend records, turns each into a position and progress pair, and hands the
 * list to ContentResender. finishCallback runs when resending finishes, or at once when nothing is
 * stored.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

class ResendUploader {
    fun resendAll(finishCallback: () -> Unit) {
        val resendStored = ResendDataStore().loadAll()

        // Only null skips resending; an empty list still goes to ContentResender.
        if (resendStored == null) {
            Log.v("there is no resend data")
            finishCallback()
            return
        }

        val positionProgressList = mutableListOf<PositionProgress>()
        resendStored.forEach {
            val position =
                ReadingPositionRecord(it.contentId, it.setPosition, it.setPositionUpdateAt)
            val progress = PageLimit(it.progress)
            positionProgressList.add(PositionProgress(position, progress))
        }
        ContentResender(positionProgressList.toList()).resendAll {
            callback(finishCallback)
        }

    }

    companion object {
        private fun callback(callback: () -> Unit) {
            callback()
        }
    }

}
