/*
 * Builds one-line error detail strings and keeps them in a process-wide first-in, first-out queue
 * until they are taken out. Callers share the single instance from getInstance, add entries with
 * enqueueAdditionalLog and drain them with dequeueAdditionalLog. Each entry combines the error
 * code with whichever of the content ID, network type, user agent and user_id cookie value are
 * non-empty when it is queued. The queue has no size limit in this class, so entries stay until
 * dequeued.
 */
package com.ixvano.android.danimeapp.log

import com.ixvano.android.danimeapp.network.Network
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.CookieHelper
import unnamed.CookieParser

/**
 * 問い合わせ時に利用していくログを一時的に静的なキューに保存する
 */
class AdditionalLogContainer {

    companion object {
        /**
         * インスタンス
         */
        private var shared = AdditionalLogContainer()

        /**
         * インスタンスを取得する
         * @return インスタンス
         */
        fun getInstance(): AdditionalLogContainer {
            return shared
        }
    }

    private var additionalLogQueue = ArrayDeque<String>()

    /**
     * キューに要素あればFIFO順に取り出す
     * @return 要素があれば要素、なければnull
     */
    fun dequeueAdditionalLog(): String? {
        // An empty queue gives null instead of throwing, so callers can drain it with a loop that
        // stops on null.
        return additionalLogQueue.removeFirstOrNull()
    }

    /**
     * キューに要素を保存する
     * @param errorCode エラーコード
     * @param contentId コンテンツID
     */
    fun enqueueAdditionalLog(errorCode: String, contentId: String?) {

        // エラーコードがない場合は処理しない
        if (errorCode.isEmpty()) {
            Log.v("errorCode is empty")
            // With an empty error code nothing is queued, and network, user agent and cookie are
            // not read.
            return
        }

        val networkType = Network.getInstance().getNetworkTypeString()
        val userAgent = ContextUtils.getUserAgent("https://")
        val cookieParser = CookieParser(CookieHelper.getCookie("https://store.example"))
        val userId  = cookieParser.getValue("user_id")

        val logs = StringBuilder()
        // Each optional part is appended only when non-empty. For example, errorCode "E1", no
        // content ID, network type "WIFI" and empty user agent and user ID give "START - Error
        // code E1 DetailInfo, Error with NetworkType:WIFI, END - Error code E1 DetailInfo."
        logs.append("START - Error code $errorCode DetailInfo")

        if (!contentId.isNullOrEmpty()) {
            logs.append(", Error with ContentID:$contentId")
        }

        if (!networkType.isNullOrEmpty()) {
            logs.append(", Error with NetworkType:$networkType")
        }

        if (!userAgent.isNullOrEmpty()) {
            logs.append(", Error with UserAgent:$userAgent")
        }

        if (!userId.isNullOrEmpty()) {
            logs.append(", Error with UserID:$userId")
        }

        logs.append(", END - Error code $errorCode DetailInfo.")

        // キューに保存
        additionalLogQueue.add(logs.toString())
    }
}
