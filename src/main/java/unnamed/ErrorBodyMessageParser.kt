/*
 * Pulls the message field out of a JSON error body each time errorMessage is read. An empty
 * message or any exception while parsing gives null.
 */
package unnamed

import com.ixvano.android.danimeapp.util.JSONObjectEx

public class ErrorBodyMessageParser public constructor(public val errorBodyText: String) {
    val errorMessage: String?
        get() {
            return try {
                JSONObjectEx(errorBodyText).getValueToString("message").run {
                    if (this.isEmpty()) {
                        null
                    } else {
                        this
                    }
                }
            } catch (e: Exception) {
                null
            }
        }
}
