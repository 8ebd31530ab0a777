package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Hands a link with a scheme to whichever app handles it; throws when none does. */
class ExternalUrlLauncher(private val uri: Uri) {
    fun launch(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
