package unnamed

import android.util.Log
import android.view.KeyEvent

/** Logs the keys pressed on a screen (by key name), for following key navigation. */
class KeyEventLogger {
    fun log(keyCode: Int, screen: String) {
        Log.d("KeyEvent", "$screen: ${KeyEvent.keyCodeToString(keyCode)}")
    }
}
