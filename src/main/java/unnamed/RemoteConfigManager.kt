/*
 * Wraps Firebase Remote Config in one shared instance that sets defaults when it is created,
 * fetches and activates values on demand, and applies real-time updates. Both paths end in the
 * single registered UpdateListener: after a successful fetchAndActivate, and after each real-time
 * activate completes. With no listener set, updates are only logged. getAllValues reads the
 * currently active values.
 */
package unnamed

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

/**
 * FirebaseRemoteConfigを使った設定値の取得処理
 */
class RemoteConfigManager {

    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Only one listener is kept, and setListener replaces any earlier one.
     */
    private var listener: UpdateListener? = null


    companion object {
        /**
         * Created together with the companion object, so the init block runs once and every
         * getInstance call returns the same manager.
         */
        private var instance: RemoteConfigManager = RemoteConfigManager()


        fun getInstance(): RemoteConfigManager {
            return instance
        }

        /**
         * The updated flag is only logged; the listener is called on every successful task, even
         * when no values changed.
         */
        private fun onFetchComplete(self: RemoteConfigManager, task: Task<Boolean?>) {
            if (task.isSuccessful) {
                val updated = task.result
                Log.v("Config params updated: $updated")
                Log.v("Fetch and activate succeeded")
                self.listener?.onConfigUpdated()
            } else {
                Log.v("Fetch and activate failed")
            }
        }
    }

    /**
     * Settings and defaults are applied asynchronously and not awaited, so a read made right after
     * construction may not see the defaults yet.
     */
    init {

        // 設定
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        // かならず設定はセットする
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        Log.v("Remote Config is initialized")
    }

    fun setListener(listener: UpdateListener) {
        this.listener = listener
    }

    interface UpdateListener {
        fun onConfigUpdated()
    }

    /** 設定値を最新のものに更新する */
    fun fetchConfig() {
        // fetchAndActivateを利用すれば
        // fetchだけの場合と違い activate しなくていい
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                onFetchComplete(this, task)
            }
    }

    /** 全ての設定値をMap形式で取得する */
    fun getAllValues(): Map<String, String> {
        // Every key maps to its value as a string, so numeric and boolean values also come back in
        // string form.
        return remoteConfig.all.mapValues { value -> value.value.asString() }
    }

    fun registerUpdateListener() {
        // リアルタイムアップデート
        remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {

            override fun onUpdate(configUpdate : ConfigUpdate) {
                Log.v("Updated keys: " + configUpdate.updatedKeys)
                // Received keys take effect only after activate, and its completion then notifies
                // the listener.
                remoteConfig.activate()
                    .addOnCompleteListener { task ->
                        onRealtimeUpdateComplete(this@RemoteConfigManager, task)
                    }
            }

            override fun onError(error : FirebaseRemoteConfigException) {
                Log.v("Realtime Update failed")
            }

            // The task result is not checked here, so the listener is called whenever activate
            // completes.
            private fun onRealtimeUpdateComplete(self: RemoteConfigManager, task: Task<Boolean?>) {
                Log.v("Realtime Update succeeded")
                self.listener?.onConfigUpdated()
            }

        })
    }
}
