/*
 * Decides when to show the in-app review dialog and launches it. shouldRequestReview checks, in
 * order, the feature switch, a saved reviewed flag, the days since first install against a remote
 * threshold, the time since the last recorded playback error, and the play time, and returns false
 * at the first failed check. recordPlaybackError stores the error time that the fourth check
 * reads. requestReview runs the asynchronous request flow and then the launch flow, and when the
 * launch completes the reviewed flag is set, so later checks stop at the second step.
 */
package unnamed

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.PreferenceHelper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * アプリ内レビュー機能
 */
class ReviewPrompter {

    /**
     * レビューリクエストが必要かを判定する
     *
     * @param duration      再生中動画の再生時間
     * @param playedTime    再生した時間
     * @param maxPlayedTime 過去最大限再生時間
     */
    fun shouldRequestReview(
        playedTime: Int,
        maxPlayedTime: Int,
        duration: Int
    ): Boolean {
        val application = MyApplication.getInstance()
        // Minimum number of whole days since install, read from remote configuration.
        val threshold: Int = RemoteConfigKeys.getInstance().getActivationTimeAppReview()

        if (AnimationSettings.getInstance().isEnabled().not()) {
            Log.v("Review API is not executed. Review function disabled.")
            return false
        }

        // 過去にすでにレビューリクエストを利用したことがある場合は終了
        val preferenceHelper = PreferenceHelper(application)
        // Set by onLaunchComplete, so once a review flow has completed this returns false from
        // then on.
        if (preferenceHelper.loadBoolean(PREF_IS_REVIEWED, false)) {
            Log.v("Review API is not executed. Already Reviewed.")
            return false
        }

        //インストールをしてから一定期間経過しているかをチェック
        val now = Date()
        val packageManager: PackageManager = application.packageManager
        // API 33 and later need the PackageInfoFlags overload; flags 0 request no extra data.
        val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= 33) {
            packageManager.getPackageInfo(application.packageName, PackageManager.PackageInfoFlags.of(0))!!
        } else {
            packageManager.getPackageInfo(application.packageName, 0)!!
        }
        val install = Date(packageInfo.firstInstallTime)
        val diffMilliSecond = now.time - install.time
        // Integer division yields whole days: an app installed 36 hours ago gives 1.
        val result: Long = diffMilliSecond / (1000 * 60 * 60 * 24)
        // A first-install time in the future also blocks the request.
        if (install.time > now.time || result.toInt() < threshold) {
            Log.v("Review API is not executed. Installation date is less than threshold.")
            return false
        } else {
            // 再生エラーは過去10日以内に発生していないか
            val errorDateStr = preferenceHelper.loadString(PREF_PLAYBACK_ERROR_DATE, null)
            try {
                if (errorDateStr != null) {
                    val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                    // Unparseable text throws a ParseException, which is caught below; a null
                    // result is treated as a failure as well.
                    val errorDate: Date = formatter.parse(errorDateStr) ?: kotlin.run {
                        Log.e("Failed to parse errorDatetime")
                        return false
                    }
                    val diffErrorMilliSec: Long = now.time - errorDate.time
                    val diffDay: Long = diffErrorMilliSec / (1000 * 60 * 60 * 24)
                    // An error within ten whole days blocks the request: one 9 days and 23 hours
                    // ago gives diffDay 9, so the method returns false.
                    if (errorDate.time > now.time || diffDay < 10) {
                        Log.v("Review API is not executed. Playback error occurred recently.")
                        return false
                    }
                }
            } catch (pe: ParseException) {
                Log.e("Review API is not executed. ParseException occurred.")
                return false
            }
            // 再生時間が動画の80％以上を超えていること
            val representativeTimeOfVideo = (duration * 0.8)
            if (playedTime >= representativeTimeOfVideo || representativeTimeOfVideo > maxPlayedTime) {
                Log.v("Review API is not executed. Not enough play time.")
                return false
            }
        }

        // 条件が満たされたので、レビュー依頼
        return true
    }

    /**
     * アプリ内レビューAPIを呼び出す
     */
    fun requestReview() {
        // Only requests the review info here; launching waits for the completion listener of this
        // task.
        val manager = ReviewManagerFactory.create(MyApplication.getInstance())
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { requestTask ->
            this.onReviewRequestComplete(manager, requestTask)
        }
    }

    /**
     * 再生エラー発生記録
     */
    fun recordPlaybackError() {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        val now = Date()
        // This is the same pattern that shouldRequestReview parses, so the two must stay in step.
        val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val nowStr: String = formatter.format(now)
        preferenceHelper.save(PREF_PLAYBACK_ERROR_DATE, nowStr)
    }


    private fun onReviewRequestComplete(manager: ReviewManager, requestTask: Task<*>) {
        if (requestTask.isSuccessful) {
            // On success the task result is the ReviewInfo, and the flow is launched over the
            // activity currently shown.
            val reviewInfo: ReviewInfo = requestTask.result as ReviewInfo
            val flow: Task<Void> =
                manager.launchReviewFlow(MyApplication.getInstance().showingActivity, reviewInfo)
            flow.addOnCompleteListener { task -> this.onLaunchComplete(task) }
        } else {
            Log.v("Review API failed.")
        }
    }

    fun onLaunchComplete(it: Task<*>) {
        Log.v("Review API Success.")
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        // After this, calls to shouldRequestReview return false at the reviewed check.
        preferenceHelper.save(PREF_IS_REVIEWED, true)
    }

    companion object {

        /**
         * Preference keys shared by the check and the two methods that write them.
         */
        val PREF_IS_REVIEWED: String = "isReviewed"
        val PREF_PLAYBACK_ERROR_DATE: String = "playbackErrorDate"
    }
}
