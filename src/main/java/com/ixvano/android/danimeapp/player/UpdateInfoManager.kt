/*
 * Holds the player's favorite and Twitter-post button states as one shared instance, filled and
 * changed through HTTP calls. updateDisplayInfo fetches both states for a content id, and
 * updateFavorite asks the server to flip the favorite state. updateFavoriteButton and
 * updateTwitterButton then map the stored codes onto ImageButtons. The HTTP callbacks write
 * favoriteStatus, mTwitterAvailable, twitterMessage and isUpdateInfoDone, which the button methods
 * read, so buttons are best refreshed after a listener's onFinished. Out-of-range server codes are
 * clamped: favorite to disabled, Twitter to off.
 */
package com.ixvano.android.danimeapp.player

import android.widget.ImageButton

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.http.HttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.HttpUtils
import com.ixvano.android.danimeapp.util.JSONObjectEx

import java.util.HashMap

import org.json.JSONObject

// お気に入りボタン・twitter投稿ボタンの状態更新を行う
class UpdateInfoManager private constructor() {
    // コンテキスト
    private val mContext: MyApplication

    // お気に入り登録状態
    private var favoriteStatus: Int = 0
    // Twitter投稿可否
    private var mTwitterAvailable: Int = TWITTER_AVAILABLE_ON

    // 初回の状態更新を完了したか
    var isUpdateInfoDone: Boolean = false
        private set
    // Twitter投稿文
    var twitterMessage: String? = null
        private set

    enum class ResultCode {
        SUCCESS,
        FAILED
    }

    /**
     * Any value outside 0..3 becomes DISABLE (3), so a reply of 5 or -1 ends up as a disabled,
     * unselected button.
     */
    private fun convertFavoriteStatus() {
        if (favoriteStatus > FAVORITE_STATUS_DISABLE || favoriteStatus < FAVORITE_STATUS_OFF) {
            favoriteStatus = FAVORITE_STATUS_DISABLE
        }
    }

    /**
     * Any value outside 0..1 becomes OFF, so a reply of 2 disables the Twitter button.
     */
    private fun convertTwitterStatus() {
        if (mTwitterAvailable > TWITTER_AVAILABLE_ON || mTwitterAvailable < TWITTER_AVAILABLE_OFF) {
            mTwitterAvailable = TWITTER_AVAILABLE_OFF
        }
    }

    /**
     * Fallback state of an enabled, unselected favorite button and an enabled Twitter button; the
     * fetch callbacks apply it only before the first successful fetch.
     */
    fun setDefaultButtonStatus() {
        favoriteStatus = FAVORITE_STATUS_OFF
        mTwitterAvailable = TWITTER_AVAILABLE_ON
    }

    interface UpdateInfoListener {
        /**
         * 通信完了のコールバック
         * @param code 処理結果
         */
        fun onFinished(code: ResultCode)
    }

    // ボタン状態の更新を行う
    fun updateDisplayInfo(contentId: String, listener: UpdateInfoListener?) {
        val request = HttpClient.Request()
        val url = AccessPoint.getUrl(R.id.url_update_display_info)
        val params: MutableMap<String, String> = HashMap()
        params["contentId"] = contentId
        val urlWithArgs = HttpUtils.appendQueryToUrl(url, params)
        val client = HttpClient(mContext)
        client.setTimeout(TIMEOUT)
        client.setMethod(HttpClient.METHOD_GET)
        // The listener gets FAILED unless the body parsed and both integer fields were read; a
        // missing field throws and lands in the catch.
        client.requestThread(urlWithArgs, request) { response ->
            var code = ResultCode.FAILED
            try {
                if (response.isOK) {
                    val json = JSONObjectEx(response.bodyText)
                    val resFavoriteStatus: Int = json.getInt("favoriteStatus")
                    // After a successful fetch, a LOGOUT (2) reply leaves the stored favorite
                    // state as it is; on the first fetch it is stored and disables the button.
                    if (!(isUpdateInfoDone && resFavoriteStatus == FAVORITE_STATUS_LOGOUT)) {
                        favoriteStatus = json.getInt("favoriteStatus")
                        convertFavoriteStatus()
                    }
                    mTwitterAvailable = json.getInt("twitterAvailable")
                    convertTwitterStatus()
                    // optString yields an empty string rather than throwing when the key is
                    // absent.
                    twitterMessage = json.optString("twitterMessage")
                    isUpdateInfoDone = true
                    code = ResultCode.SUCCESS
                } else {
                    // Once one fetch has succeeded, a failed one keeps the last good state instead
                    // of falling back to defaults.
                    if (!isUpdateInfoDone) {
                        setDefaultButtonStatus()
                    }
                }
            } catch (e: Exception) {
                Log.w("failed. $e")
                if (!isUpdateInfoDone) {
                    setDefaultButtonStatus()
                }
            }
            listener?.onFinished(code)
        }
    }

    private fun getFavoriteRequest(contentId: String): HttpClient.Request {
        // Requests the opposite of the current state: OFF (0) sends ON (1), ON (1) sends OFF (0),
        // and LOGOUT or DISABLE also send ON.
        val updateType: Int = when (favoriteStatus) {
            FAVORITE_STATUS_OFF -> FAVORITE_UPDATE_TYPE_ON
            FAVORITE_STATUS_ON -> FAVORITE_UPDATE_TYPE_OFF
            FAVORITE_STATUS_LOGOUT, FAVORITE_STATUS_DISABLE -> FAVORITE_UPDATE_TYPE_ON
            else -> FAVORITE_UPDATE_TYPE_OFF
        }

        val request = HttpClient.Request()
        request.addParam(REQUEST_PARAM_CONTENT_ID, contentId)
        request.addParam(REQUEST_PARAM_UPDATE_TYPE, updateType)
        return request
    }

    // お気に入りフラグの更新を行う
    fun updateFavorite(contentId: String, listener: UpdateInfoListener?) {
        val request = getFavoriteRequest(contentId)
        val client = HttpClient(mContext)
        client.setTimeout(TIMEOUT)
        client.requestThread(AccessPoint.getUrl(R.id.url_update_favorite), request) { response ->
            var code = ResultCode.FAILED
            try {
                if (response.isOK) {
                    val json: JSONObject = JSONObjectEx(response.bodyText)
                    val resultCode = json.getInt("resultCode")

                    // 通信結果が成功の場合のみ、サーバから受け取ったお気に入り状態に更新する
                    if (resultCode == FAVORITE_RESULT_CODE_SUCCESS) {
                        val resFavoriteStatus: Int = json.getInt("favoriteStatus")
                        // A LOGOUT reply leaves the state untouched and reports FAILED even when
                        // resultCode was success.
                        if (resFavoriteStatus != FAVORITE_STATUS_LOGOUT) {
                            favoriteStatus = resFavoriteStatus
                            convertFavoriteStatus()
                            code = ResultCode.SUCCESS
                        }
                    }
                } else {
                    Log.v("don't update favorite. response status=" + response.statusCode)
                }
            } catch (e: Exception) {
                Log.w("failed. $e")
            }
            listener?.onFinished(code)
        }
    }

    // お気に入りボタンの表示状態を更新する
    fun updateFavoriteButton(button: ImageButton) {
        // Only OFF and ON leave the button enabled; selected marks ON.
        when (favoriteStatus) {
            FAVORITE_STATUS_OFF -> {
                button.isEnabled = true
                button.isSelected = false
            }
            FAVORITE_STATUS_ON -> {
                button.isEnabled = true
                button.isSelected = true
            }
            FAVORITE_STATUS_LOGOUT, FAVORITE_STATUS_DISABLE -> {
                button.isEnabled = false
                button.isSelected = false
            }
            else -> {
                button.isEnabled = false
                button.isSelected = false
            }
        }
    }

    // Twitterボタンの表示状態を更新する
    fun updateTwitterButton(button: ImageButton) {
        // Only TWITTER_AVAILABLE_ON (1) enables the button.
        when (mTwitterAvailable) {
            TWITTER_AVAILABLE_OFF -> button.isEnabled = false
            TWITTER_AVAILABLE_ON -> button.isEnabled = true
            else -> button.isEnabled = false
        }
    }

    companion object {
        // タイムアウト時間（ミリ秒）
        const val TIMEOUT = 2000

        // リクエストパラメータのキー
        private const val REQUEST_PARAM_CONTENT_ID = "contentId"
        private const val REQUEST_PARAM_UPDATE_TYPE = "updateType"

        // お気に入りボタンのサーバから返す値
        private const val FAVORITE_STATUS_OFF = 0
        private const val FAVORITE_STATUS_ON = 1
        private const val FAVORITE_STATUS_LOGOUT = 2
        private const val FAVORITE_STATUS_DISABLE = 3

        // twitter投稿ボタンのサーバから返す値
        const val TWITTER_AVAILABLE_OFF = 0
        private const val TWITTER_AVAILABLE_ON = 1

        // サーバにお気に入り状態を通知するときに通信処理成功時に返す値
        private const val FAVORITE_RESULT_CODE_FAILED = 0
        private const val FAVORITE_RESULT_CODE_SUCCESS = 1

        // サーバにお気に入り状態を通知するときにサーバに送る値
        private const val FAVORITE_UPDATE_TYPE_OFF = 0
        private const val FAVORITE_UPDATE_TYPE_ON = 1

        /**
         * Shared by every caller of getInstance until clearInstance drops it.
         */
        private var mUpdateInfoManager: UpdateInfoManager? = null

        // このクラスのシングルトンインスタンスを返す
        @JvmStatic
        @Synchronized
        fun getInstance(): UpdateInfoManager {
            var instance = mUpdateInfoManager
            if (instance == null) {
                instance = UpdateInfoManager()
                mUpdateInfoManager = instance
            }
            return instance
        }

        // インスタンスを初期化する
        @JvmStatic
        fun clearInstance() {
            // The next getInstance builds a fresh instance with favorite 0, Twitter on and
            // isUpdateInfoDone false.
            mUpdateInfoManager = null
        }
    }

    // 初期化
    init {
        mContext = MyApplication.getInstance()
    }
}
