package unnamed

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

/**
 * Lets the activity's window draw under the system bars.
 */
class EdgeToEdgeHelper {
    fun enable(activity: AppCompatActivity) {
        activity.enableEdgeToEdge()
    }
}
