/*
 * Reads, stores and applies the app theme, kept as an int in preferences under the theme key.
 * getTheme falls back to LIGHT_THEME but writes it only when no value is stored. changeTheme saves
 * and applies a theme only when a ViewBridge instance exists, while resetTheme stores LIGHT_THEME
 * without touching the bridge.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

class ThemeManager {
    fun getTheme(): AppTheme {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        val themeKey = PreferenceKeys.instance.themeKey().key()

        return if (preferenceHelper.contains(themeKey)) {
            val themeInt = preferenceHelper.loadInt(themeKey)
            // A stored number that maps to no theme gives LIGHT_THEME but is left in preferences
            // as it is.
            AppTheme.fromValue(themeInt) ?: AppTheme.LIGHT_THEME
        } else {
            AppTheme.LIGHT_THEME.also {
                preferenceHelper.saveSync(themeKey, it.value())
            }
        }
    }

    fun isThemeChanged(changeTheme: AppTheme): Boolean {
        // Without a bridge or a current theme, this reports no change.
        val bridge = ViewBridge.getInstance() ?: return false
        val currentTheme = bridge.getTheme() ?: return false

        return changeTheme != currentTheme
    }

    private fun saveTheme(theme: AppTheme) {
        PreferenceHelper(MyApplication.getInstance())
            .saveSync(PreferenceKeys.instance.themeKey().key(), theme.value())
    }

    fun changeTheme(changeTheme: AppTheme) {
        val bridge = ViewBridge.getInstance() ?: return

        saveTheme(changeTheme)
        bridge.setTheme(changeTheme)
    }

    companion object {
        fun resetTheme() {
            PreferenceHelper(MyApplication.getInstance())
                .saveSync(PreferenceKeys.instance.themeKey().key(), AppTheme.LIGHT_THEME.value())
        }
    }
}
