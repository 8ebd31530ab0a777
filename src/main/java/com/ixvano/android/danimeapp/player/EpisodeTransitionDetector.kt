/*
 * Remembers the last observed content ID and playback time and judges each new observation against
 * them. Every call to transitionEpisode stores the new pair, whatever it returns. After destroy,
 * the previous ID is null and the previous time counts as 0, so the next call returns false unless
 * the playback time is negative.
 */
package com.ixvano.android.danimeapp.player

/**
 * 再生中に観測したコンテンツIDと再生時間の変化を直前の状態と比較して判定する
 */
class EpisodeTransitionDetector(initialContentId: String, initialPlaybackTime: Int) {

    private var lastObservedContentId: String? = initialContentId
    private var lastObservedPlaybackTime: Int? = initialPlaybackTime

    /**
     * 最低限の後始末をする
     */
    fun destroy() {
        lastObservedContentId = null
        lastObservedPlaybackTime = null
    }

    /**
     * 状態を更新し、現在のコンテンツIDと再生時間を直前の状態と比較した結果を返す
     * @param currentContentId 新しく観測したコンテンツID
     * @param playbackTime 新しく観測した再生時間
     * @return コンテンツIDが同じか再生時間が逆行していればtrue、そうでないならfalse
     */
    fun transitionEpisode(currentContentId: String, playbackTime: Int): Boolean {

        // For example, from ("a", 120), the call ("b", 30) returns true because the time went
        // backwards. From ("a", 120), the call ("b", 150) returns false.
        if (lastObservedContentId == currentContentId || playbackTime < (lastObservedPlaybackTime ?: 0)) {
            // 現在のコンテンツが前状態と同じか、再生時間が逆行している
            lastObservedContentId = currentContentId
            lastObservedPlaybackTime = playbackTime
            return true
        }

        // 状態を更新する
        lastObservedContentId = currentContentId
        lastObservedPlaybackTime = playbackTime

        // コンテンツが変わり、再生時間が逆行していない
        return false
    }
}
