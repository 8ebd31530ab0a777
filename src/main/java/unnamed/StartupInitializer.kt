package unnamed

import com.google.firebase.FirebaseApp
import com.ixvano.android.danimeapp.MyApplication

/** The last step of the app's start: the Firebase app that analytics and push report through. */
object StartupInitializer {
    @JvmStatic
    fun initialize() {
        FirebaseApp.initializeApp(MyApplication.getInstance())
    }
}
