/*
 * Measures how long playback stays at each video quality. switchQuality credits the running
 * segment to the outgoing quality, and toBundle credits the open segment and reports each
 * quality's share of the time since construction for analytics.
 */
package unnamed

import android.os.Bundle
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition
import java.util.HashMap
import java.util.Locale

class QualityPlayTimer(
    private val selectedQuality: QualitySettingDefinition,
    private var playingQuality: QualitySettingDefinition
) {
    /* 再生開始時間 */
    private val startTimeMillis: Long = System.currentTimeMillis()
    /* 最後に品質を切り替えた（≒前回切り替え）時間 */
    private var lastSwitchTimeMillis: Long = startTimeMillis
    /* 品質ごとの再生時間 */
    private val playTimeByQuality: HashMap<QualitySettingDefinition, Long> = HashMap()

    /**
     * 動画品質を変更
     * @param quality 変更先の品質
     */
    fun switchQuality(quality: QualitySettingDefinition) {
        val now = System.currentTimeMillis()
        val elapsed = now - lastSwitchTimeMillis
        // Example: the timer is created at 0 ms and switches to a different quality at 4000 ms.
        // This credits 4000 ms to the first quality and moves the segment start to 4000.
        playTimeByQuality[playingQuality] = (playTimeByQuality[playingQuality] ?: 0L) + elapsed
        lastSwitchTimeMillis += elapsed
        playingQuality = quality
    }

    /**
     * 再生の品質情報をバンドルに格納
     *
     * @return FAに送信可能な品質情報の詳細が格納されたバンドル
     */
    fun toBundle(): Bundle {
        val now = System.currentTimeMillis()
        val elapsed = now - lastSwitchTimeMillis
        playTimeByQuality[playingQuality] = (playTimeByQuality[playingQuality] ?: 0L) + elapsed

        val bundle = Bundle()
        val totalPlayTimeMillis = System.currentTimeMillis() - startTimeMillis
        // Every defined quality gets a key, so unplayed qualities report "0.000". Continuing the
        // example, toBundle at 10000 ms credits 6000 ms to the second quality and reports 0.400
        // and 0.600.
        QualitySettingDefinition.entries.forEach { quality ->
            val playRate = if (totalPlayTimeMillis == 0L)
                0.0 else ((playTimeByQuality[quality] ?: 0L) / totalPlayTimeMillis.toDouble())
            bundle.putString(
                quality.faPlayRateKey,
                String.format(Locale.getDefault(), "%.3f", playRate)
            )
        }
        bundle.putString("selected_quality", selectedQuality.intValue.toString())
        return bundle
    }
}
