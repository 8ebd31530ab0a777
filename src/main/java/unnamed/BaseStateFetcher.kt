/*
 * Runs a block and turns any Exception it throws into a logged error and a null result.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

abstract class BaseStateFetcher {

    fun <T> fetchSafely(block: () -> T): T? {
        return try {
            block.invoke()
        } catch (e: Exception) {
            Log.e("BaseStateFetcher failure：$e")
            null
        }
    }
}
