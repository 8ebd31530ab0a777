/*
 * Wraps a single SharedPreferences file, named from the package name plus "_preferences" and
 * opened in private mode, behind typed load, save, remove and clear calls. Each save or remove
 * opens its own editor, so every call writes one key on its own. Reads see the new value at once,
 * whichever save variant was used.
 */
package com.ixvano.android.danimeapp.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, kept in its default SharedPreferences file (the one that
 * [unnamed.PreferenceStore] also uses). save() writes in the background, saveSync() before it
 * returns.
 */
class PreferenceHelper(context: Context?) {

    /**
     * requireNotNull throws IllegalArgumentException for a null context, so the constructor fails
     * before any file is opened.
     */
    private val prefs: SharedPreferences = openPreferences(requireNotNull(context))

    fun contains(key: String?): Boolean = prefs.contains(key)

    /**
     * As with every typed getter of SharedPreferences, reading a key that holds another type
     * throws ClassCastException instead of returning the default.
     */
    @JvmOverloads
    fun loadBoolean(key: String?, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    @JvmOverloads
    fun loadInt(key: String?, default: Int = 0): Int = prefs.getInt(key, default)

    fun loadLong(key: String?, default: Long): Long = prefs.getLong(key, default)

    @JvmOverloads
    fun loadString(key: String?, default: String? = null): String? = prefs.getString(key, default)

    fun save(key: String?, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun save(key: String?, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun save(key: String?, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun save(key: String?, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun saveSync(key: String?, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
    }

    fun saveSync(key: String?, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }

    fun saveSync(key: String?, value: Long) {
        prefs.edit().putLong(key, value).commit()
    }

    fun saveSync(key: String?, value: String?) {
        prefs.edit().putString(key, value).commit()
    }

    fun remove(key: String?) {
        prefs.edit().remove(key).apply()
    }

    /** Removes every stored setting, those of PreferenceStore included. */
    fun clearAll() {
        // Uses commit() here, unlike remove(), so the call blocks until the file is written.
        prefs.edit().clear().commit()
    }

    companion object {
        internal fun openPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
