/*
 * Registers an insets listener on a view and enables edge-to-edge on the activity. On each insets
 * dispatch the listener calls configProvider for a fresh WindowInsetsConfig and passes it to the
 * InsetsApplier together with the view and the insets. Because the config is read on every
 * dispatch, changes behind the provider take effect on the next insets pass.
 */
package unnamed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * [WindowInsetsCompat] の適用を担うコンポーネント
 */
class WindowInsetsInstaller {

    /**
     * Edge To Edge の設定を行う
     */
    private val edgeToEdgeHelper = EdgeToEdgeHelper()

    companion object {
        /**
         * [insetsListener] にインセットの適用を委ね、その結果の WindowInsetsCompat を返す
         */
        fun onApplyInsets(
            configProvider: () -> WindowInsetsConfig,
            insetsListener: InsetsApplier,
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            // The applier's result goes back to ViewCompat unchanged, so the applier alone decides
            // which insets are consumed and which reach child views.
            return insetsListener.onApply(
                v = v,
                insets = insets,
                config = configProvider()
            )
        }
    }

    /**
     * [view] にインセット適用リスナーをセットし、[activity] に Edge To Edge の設定を行う
     *
     * @param activity 対象のアクティビティ
     * @param view リスナーをセットするビュー
     * @param configProvider インセット適用時に渡す設定を返す
     * @param insetsListener WindowInsetsCompatを受け取り、ビューに適用するリスナー
     */
    fun installInsetsListener(
        activity: AppCompatActivity,
        view: View,
        configProvider: () -> WindowInsetsConfig,
        insetsListener: InsetsApplier,
    ) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            onApplyInsets(
                configProvider = configProvider,
                insetsListener = insetsListener,
                v = v,
                insets = insets
            )
        }
        edgeToEdgeHelper.enable(activity)
    }
}
