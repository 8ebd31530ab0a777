/*
 * Shows the play speed choices in a focusable PopupWindow placed just above a reference view, near
 * the right edge of the screen. The constructor inflates the popup layout, attaches the adapter to
 * its list, and wires item clicks to the listener and to dismissal. showSpeedPopup shows the popup
 * twice: first invisibly so it gets a measured size, then again at the computed position.
 * Selection changes are passed to the adapter so the checkmark follows the current speed.
 */
package com.ixvano.android.danimeapp.component

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.PlayerActivity
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.player.PlaySpeedSetting
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinition
import com.ixvano.android.danimeapp.util.ContextUtils

class PlaySpeedList(
    activity: PlayerActivity,
    private val listener: OnSpeedSelectedListener?,
    private val adapter: PlaySpeedAdapter
) {

    /**
     * Gap from the right screen edge in pixels; 24 dp is 72 px at density 3.
     */
    private val horizontalMargin = dpToPx(activity, 24)
    private val width = dpToPx(activity, 120)
    private var mPopupView: View = View.inflate(activity, R.layout.play_speed_list, null)
    private var mPopupWindow: PopupWindow? = null

    /**
     * PlaySpeedList クラスのコンストラクタ。
     */
    init {
        val listView = mPopupView.findViewById<ListView>(R.id.popup_list_view)!!
        listView.adapter = adapter
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        // The last argument makes the popup focusable; its height wraps the list content.
        mPopupWindow = PopupWindow(mPopupView, width, height, true)
        mPopupWindow!!.setBackgroundDrawable(ColorDrawable())
        mPopupWindow!!.isOutsideTouchable = true
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                PlaySpeedSetting.configurables.forEach {
                    // The listener is called once for each configurable definition equal to
                    // getDefinitionValue(position). If none matches it is not called, but the
                    // popup is still dismissed.
                    if (PlaySpeedSetting.getDefinitionValue(position) == it) {
                        listener?.onSpeedSelected(it)
                    }
                }
                this.dismissPlaySpeedList(activity)
            }
    }

    private fun dpToPx(
        activity: Activity,
        dp: Int
    ): Int {
        // Converts dp to pixels and truncates; for example 120 dp at density 2.625 gives 315 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            activity.resources.displayMetrics
        ).toInt()
    }

    fun dismissPlaySpeedList(activity: PlayerActivity) {
        if (mPopupWindow == null) {
            return
        }
        // Dismissal is posted to the UI thread, so this method can be called from any thread.
        activity.runOnUiThread { mPopupWindow?.dismiss() }
    }

    @Suppress("TooGenericExceptionCaught")
    fun showSpeedPopup(
        activityView: View?,
        activity: PlayerActivity
    ) {
        if (mPopupWindow == null) {
            return
        }
        try {
            // Kept invisible during the first show so the popup is not seen at the top-left corner
            // before it is moved.
            mPopupView.visibility = View.INVISIBLE
            val size = ContextUtils.getDisplaySize(activity)
            mPopupWindow?.showAtLocation(activityView, Gravity.NO_GRAVITY, 0, 0)
            // Runs after layout, when mPopupView has a real width and height for the position
            // maths.
            mPopupView.post {
                val referenceLocation = IntArray(2)
                activityView?.getLocationOnScreen(referenceLocation)
                // Puts the popup's bottom on the reference view's top edge on screen.
                val posY: Int = referenceLocation[1] - mPopupView.height
                // The popup is dismissed and shown again at the new x and y, not moved in place.
                mPopupWindow?.dismiss()
                // Example x: display width 1080, margin 72, popup width 360 and right padding 40
                // give 1080 - 72 - 360 - 20 = 628.
                mPopupWindow?.showAtLocation(
                    activityView,
                    Gravity.NO_GRAVITY,
                    size.x - horizontalMargin - mPopupView.width - activity
                        .getDeviceAreaPadding().right / 2,
                    posY
                )
                mPopupView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // An exception from the size lookup or the first show is only logged at verbose level.
            Log.v("Error showing popup")
        }
    }

    fun updateSelectedSpeed(selectedSpeed: PlaySpeedSettingDefinition) {
        adapter.updateSelectedSpeed(selectedSpeed)
    }

    /**
     * 再生速度が選択されたことを通知するためのインターフェース
     */
    interface OnSpeedSelectedListener {
        /**
         * 選択された再生速度情報の設定値を引数とする再生処理
         *
         * @param speed 再生速度情報の設定値
         */
        fun onSpeedSelected(speed: PlaySpeedSettingDefinition)
    }
}
