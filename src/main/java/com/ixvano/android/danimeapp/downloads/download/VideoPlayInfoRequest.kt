package com.ixvano.android.danimeapp.downloads.download

import com.ixvano.android.danimeapp.http.ConnectionHandle

/**
 * VideoPlayInfo API のリクエスト.
 */
class VideoPlayInfoRequest {

    /**
     * VideoPlayInfo APIをリクエストする.
     * @param contentId 取得対象のコンテンツID
     * @param successCallback 処理成功
     * @param cancelCallback 処理キャンセル
     * @param loginRequiredCallback ログイン必須
     * @param simultaneousPlaybackErrorCallback 同時再生エラー
     * @param errorCallback エラー（API）
     * @param sslErrorCallback SSL接続に失敗
     * @return HTTP接続ハンドル
     */
    fun request(
        contentId: String,
        successCallback: (VideoPlayInfo) -> Unit,
        cancelCallback: () -> Unit,
        loginRequiredCallback: () -> Unit,
        simultaneousPlaybackErrorCallback: () -> Unit,
        errorCallback: (String) -> Unit,
        sslErrorCallback: (String, String) -> Unit,
        ) : ConnectionHandle {

        // Each callback is forwarded to GetVideoPlayInfoAPI unchanged, so the outcome routing
        // (login, simultaneous playback, API error, SSL error) is decided there. The returned
        // ConnectionHandle is passed straight back to the caller.
        val getVideoPlayInfoAPI = GetVideoPlayInfoAPI()
        return getVideoPlayInfoAPI.request(contentId,
            { videoPlayInfo -> successCallback(videoPlayInfo) },
            { cancelCallback() },
            { loginRequiredCallback() },
            { simultaneousPlaybackErrorCallback() },
            { errorCode -> errorCallback(errorCode) },
            { errorCode, url -> sslErrorCallback(errorCode, url) }

        )
    }
}
