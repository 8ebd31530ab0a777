package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

/**
 * Values stored under a [PreferenceKey], in the same preferences file as [PreferenceHelper]
 * (so PreferenceHelper.clearAll clears them too). The getters give null for a value never stored.
 */
class PreferenceStore {

    private val prefs = PreferenceHelper.openPreferences(MyApplication.getInstance())

    fun getString(key: PreferenceKey): String? = prefs.getString(key.key(), null)

    fun getBoolean(key: PreferenceKey): Boolean? =
        if (prefs.contains(key.key())) prefs.getBoolean(key.key(), false) else null

    fun getInt(key: PreferenceKey): Int? =
        if (prefs.contains(key.key())) prefs.getInt(key.key(), 0) else null

    fun putString(key: PreferenceKey, value: String?) {
        prefs.edit().putString(key.key(), value).apply()
    }

    fun putBoolean(key: PreferenceKey, value: Boolean) {
        prefs.edit().putBoolean(key.key(), value).apply()
    }

    fun putInt(key: PreferenceKey, value: Int) {
        prefs.edit().putInt(key.key(), value).apply()
    }

    fun remove(key: PreferenceKey) {
        prefs.edit().remove(key.key()).apply()
    }
}
