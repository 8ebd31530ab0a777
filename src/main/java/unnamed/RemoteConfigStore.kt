/*
 * Reads remote config values, with locally stored values taking precedence, and writes or removes
 * single values or the whole settings JSON in preferences. A new PreferenceStore is created for
 * each call, so this class keeps no state of its own.
 */
package unnamed

internal class RemoteConfigStore {

    /**
     * リモートコンフィグの値を単体取得するメソッド
     *
     * ストレージの値優先で取得し、なければリモートコンフィグの値を返す
     *
     * @param key 取得する値
     * @return リモートコンフィグに設定された値
     */
    internal fun getValue(key: StorageColumn): Any? {
        // The column's declared type picks the typed getter; any other type reads nothing from
        // storage and always falls through to RemoteConfig.
        val value = when (key.type) {
            Int::class ->
                PreferenceStore().getInt(key.storageKey)
            String::class ->
                PreferenceStore().getString(key.storageKey)
            Boolean::class ->
                PreferenceStore().getBoolean(key.storageKey)
            else -> null
        }

        return value ?: RemoteConfig.instance.getValue(key)
    }

    /**
     * ストレージに保存されたリモートコンフィグのJSONを取得するメソッド
     *
     * @return リモートコンフィグのJSON
     */
    internal fun getRemoteConfigJson(): String {
        return PreferenceStore().getString(PreferenceKey.REMOTE_CONFIG_SETTINGS) ?: ""
    }

    internal fun remove(key: StorageColumn) {
        PreferenceStore().remove(key.storageKey)
    }

    internal fun put(key: StorageColumn, value: Any) {
        // Values other than Int, String or Boolean are silently not stored.
        when (value) {
            is Int -> PreferenceStore().putInt(key.storageKey, value)
            is String -> PreferenceStore().putString(key.storageKey, value)
            is Boolean -> PreferenceStore().putBoolean(key.storageKey, value)
        }
    }

    internal fun setRemoteConfigJson(json: String) {
        PreferenceStore().putString(PreferenceKey.REMOTE_CONFIG_SETTINGS, json)
    }
}
