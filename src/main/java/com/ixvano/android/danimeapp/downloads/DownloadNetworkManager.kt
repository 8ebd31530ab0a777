/*
 * Responds to network changes for downloads through one process-wide instance. createInstance
 * builds it and registers it with Network; clear releases it. On every network change or setting
 * update it either restarts the download service or tells the registered listeners to stop. A
 * restart needs two things: restartDownloadWhenNetworkChanges has set the flag, and the state is
 * DOWNLOADABLE. The flag is cleared only after the service has actually been launched. Any state
 * other than DOWNLOADABLE, including mobile data while the Wi-Fi-only setting is on, sends
 * downloadStopOnNetworkChanges to every listener while the lock is held.
 */
package com.ixvano.android.danimeapp.downloads

import android.content.Context
import android.content.Intent
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadServiceExecutor
import com.ixvano.android.danimeapp.network.DownloadNetworkChangeListener
import com.ixvano.android.danimeapp.network.Network
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DownloadNetworkManager {

    companion object {
        /**
         * Null until createInstance runs. clear releases the instance and sets this back to null,
         * so a later createInstance builds a fresh instance that registers with Network again.
         */
        var shared: DownloadNetworkManager? = null

        fun createInstance() {
            if (shared == null) {
                shared = DownloadNetworkManager()
            }
        }

        fun clear() {
            shared?.release()
            shared = null
        }
    }

    interface ChangeDownloadAllowedOnlyWifiSettingListener {
        fun downloadStopOnNetworkChanges()
    }

    private var changeDownloadAllowedOnlyWifiSettingListener: MutableList<ChangeDownloadAllowedOnlyWifiSettingListener>
    private val changeDownloadAllowedOnlyWifiSettingListenerLock: Lock
    private var needRestartDownload: Boolean = false

    private fun release() {
        needRestartDownload = false
        // Sets the network listener to null, so a released instance no longer receives change
        // notifications.
        Network.getInstance().setDownloadNetworkChangeListener(null)
        changeDownloadAllowedOnlyWifiSettingListener.clear()
    }

    init {
        changeDownloadAllowedOnlyWifiSettingListener = mutableListOf()
        changeDownloadAllowedOnlyWifiSettingListenerLock = ReentrantLock()
        needRestartDownload = false
        setNetworkChangedListener()
    }

    private fun setNetworkChangedListener() {
        Network.getInstance().setDownloadNetworkChangeListener(object: DownloadNetworkChangeListener {
            override fun networkChangedNotification() {
                handleDownloadRestartOrStop()
            }
        })
    }

    private fun handleDownloadRestartOrStop() {
        // When the flag is set and the network is usable, this restarts and skips the stop check.
        // When the flag is set but the network is not usable, it falls through to the stop check
        // below.
        if (needRestartDownload && DownloadableNetworkState().state == DownloadableState.DOWNLOADABLE) {
            downloadRestart()
            return
        }

        // Reads the state again; NEED_CONNECTED_TO_WIFI also counts as not downloadable here.
        if (DownloadableNetworkState().state != DownloadableState.DOWNLOADABLE) {
            downloadStop()
        }
    }

    private fun downloadRestart() {
        if (DownloadService.canStartDownload()) {
            val context: Context = MyApplication.getInstance().applicationContext
            val downloadExecutor = AnimeDownloadServiceExecutor()
            downloadExecutor.execute(context, Intent(context, DownloadService::class.java))
            // If canStartDownload returns false, the flag stays set, so the next network change or
            // setting update tries again.
            needRestartDownload = false
        }
    }

    private fun downloadStop() {
        // Listeners are called while the lock is held, so add and remove calls from other threads
        // wait until every listener has been notified.
        changeDownloadAllowedOnlyWifiSettingListenerLock.withLock {
            if (changeDownloadAllowedOnlyWifiSettingListener.isEmpty()) {
                return
            }

            changeDownloadAllowedOnlyWifiSettingListener.forEach {
                it.downloadStopOnNetworkChanges()
            }
        }
    }

    /**
     * Lets a setting change run the same restart-or-stop decision without waiting for a network
     * event.
     */
    fun updateDownloadAllowedOnlyWifiSettingNotification() {
        handleDownloadRestartOrStop()
    }

    /**
     * Duplicates are not checked: a listener added twice is notified twice, and remove takes away
     * only one entry at a time.
     */
    fun setChangeDownloadAllowedOnlyWifiSettingListener(listener: ChangeDownloadAllowedOnlyWifiSettingListener) {
        changeDownloadAllowedOnlyWifiSettingListenerLock.withLock {
            changeDownloadAllowedOnlyWifiSettingListener.add(listener)
        }
    }

    fun clearChangeDownloadAllowedOnlyWifiSettingListener(listener: ChangeDownloadAllowedOnlyWifiSettingListener) {
        changeDownloadAllowedOnlyWifiSettingListenerLock.withLock {
            changeDownloadAllowedOnlyWifiSettingListener.remove(listener)
        }
    }

    /**
     * This only arms the restart, which happens on a later network change or setting update; the
     * job scheduled here restarts the downloads once a network is back, after a restart too.
     */
    fun restartDownloadWhenNetworkChanges() {
        needRestartDownload = true
        DownloadJobService.schedule(MyApplication.getInstance())
    }
}
