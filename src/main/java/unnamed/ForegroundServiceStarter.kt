package unnamed

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.os.Build
import com.ixvano.android.danimeapp.log.Log

/**
 * フォアグラウンドサービス起動を安全に行うクラス。
 *
 * API 31 以降で `Service#startForeground()` が
 * `ForegroundServiceStartNotAllowedException` を投げた場合、
 * 本クラスはその例外を捕捉し、再試行を防止する制御を行う。
 */
class ForegroundServiceStarter {

    /**
     * Once this is set, every call to startForegroundSafely returns without trying until
     * clearRestriction is called.
     */
    private var startNotAllowed = false

    /**
     * 内部制限フラグをリセットする。
     */
    fun clearRestriction() {
        startNotAllowed = false
    }

    /**
     * 安全に startForeground を呼び出す。
     *
     * Android 12 以降で例外が発生した場合、その後の再試行を防ぐフラグを設定し、
     * [onFailure] コールバックを通じて通知する。
     *
     * @param service startForeground を行う Service インスタンス
     * @param id Notification ID
     * @param notification 表示する Notification（null の場合は何もしない）
     * @param foregroundType フォアグラウンドサービス種別（API 34 以上で使用）
     * @param onFailure 例外発生時に呼び出されるコールバック
     */
    fun startForegroundSafely(
        service: Service,
        id: Int,
        notification: Notification?,
        foregroundType: Int,
        onFailure: () -> Unit
    ) {
        if (startNotAllowed) return
        // A null notification returns without an attempt, without setting the flag, and without
        // calling onFailure.
        if (notification == null) return

        // The exception type exists only from API 31, so it is caught only on that path. Any other
        // exception propagates on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForegroundCompat(service, id, notification, foregroundType)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                Log.e("failed to startForeground due to ForegroundServiceStartNotAllowedException")
                // Set before onFailure runs, so a call made from inside the callback is already
                // blocked.
                startNotAllowed = true
                onFailure()
            }
        } else {
            startForegroundCompat(service, id, notification, foregroundType)
        }
    }

    /**
     * 現在の制限状態を返す。
     *
     * @return 制限エラーの発生後に clearRestriction されていない場合 true
     */
    fun isRestricted(): Boolean = startNotAllowed

    /**
     * API レベルに応じた startForeground() 呼び出しを行う。
     *
     * - API 34+: `startForeground(Int, Notification, Int)`
     * - それ以外: `startForeground(Int, Notification)`
     */
    fun startForegroundCompat(service: Service, id: Int, notification: Notification, foregroundType: Int) {
        // The three-argument overload, which takes the service type, is used only on API 34 and
        // above. Below that, foregroundType is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(id, notification, foregroundType)
        } else {
            @Suppress("DEPRECATION")
            service.startForeground(id, notification)
        }
    }
}
