/*
 * Sends messages, exceptions and custom keys to Firebase Crashlytics. No state is kept between
 * calls. Each method fetches the Crashlytics instance through getInstance, logs a verbose line,
 * then makes one Crashlytics call, all inside the same try/catch. Because of that catch, a failure
 * inside Crashlytics is logged and does not reach the caller.
 */
package unnamed

import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixvano.android.danimeapp.log.Log

class CrashlyticsWrapper {

    fun logMessage(message: String) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            Log.v("FirebaseCrashlytics instance acquired.")
            crashlytics.log(message)
        } catch (e: Exception) {
            Log.e("Crashlytics operation failed: ${e.message}", e)
        }
    }

    fun recordException(throwable: Throwable) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            Log.v("FirebaseCrashlytics instance acquired.")
            crashlytics.recordException(throwable)
        } catch (e: Exception) {
            Log.e("Crashlytics operation failed: ${e.message}", e)
        }
    }

    /**
     * Int and String values go through separate methods so that each one reaches the matching
     * setCustomKey overload.
     */
    fun setCustomIntKey(key: String, value: Int) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            Log.v("FirebaseCrashlytics instance acquired.")
            crashlytics.setCustomKey(key, value)
        } catch (e: Exception) {
            Log.e("Crashlytics operation failed: ${e.message}", e)
        }
    }

    fun setCustomStringKey(key: String, value: String) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            Log.v("FirebaseCrashlytics instance acquired.")
            crashlytics.setCustomKey(key, value)
        } catch (e: Exception) {
            Log.e("Crashlytics operation failed: ${e.message}", e)
        }
    }


    /**
     * Applies every pair in the given CustomKeysAndValues with a single Crashlytics call.
     */
    fun setCustomKeys(keysAndValues: CustomKeysAndValues) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            Log.v("FirebaseCrashlytics instance acquired.")
            crashlytics.setCustomKeys(keysAndValues)
        } catch (e: Exception) {
            Log.e("Crashlytics operation failed: ${e.message}", e)
        }
    }

}
