/*
 * Decides whether a change in an API version should trigger renewal, keeping the last applied
 * version in preferences. A null version or an unchanged one returns false; a changed one is
 * saved, and for nonzero process types only after the update and database checks pass.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

class ApiVersionRenewer {
    companion object

    fun renewIfVersionChanged(apiVersion: Int?, processType: Int) : Boolean {
        if (apiVersion == null) {
            Log.i("apiVersion is null, skip renewal")
            return false
        }
        val key = PreferenceKey.APPLIED_LIBRARY_ALL_API_VERSION
        // 1 is used when no version has been stored yet
        val oldVersion = PreferenceStore().getInt(key) ?: 1
        if (apiVersion != oldVersion) {
            when {
                // Only this branch returns true; a failed check returns before saving, so the next
                // call sees the version change again.
                processType != 0 -> {
                    val updateDate = BookLibraryUpdateDate()
                    if (!updateDate.isUpdateRequired())
                        return false
                    val ret = TitleRepository().checkDatabase()
                    if (!ret)
                        return false
                    PreferenceStore().putInt(key, apiVersion)
                    Log.i("renewal succeeded (saved newVersion = $apiVersion)")
                    return true
                }
                else -> {
                    PreferenceStore().putInt(key, apiVersion)
                    Log.i("no stored data, skip delete (saved newVersion = $apiVersion)")
                    return false
                }
            }
        } else Log.i("get-volume-list-library-all API version unchanged (oldVersion = $oldVersion, apiVersion = $apiVersion), skip renewal")
        return false
    }
}
