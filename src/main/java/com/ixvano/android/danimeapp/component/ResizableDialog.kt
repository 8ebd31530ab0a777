/*
 * Sets a showing dialog's window width to a share of the display width: 90% in portrait or
 * multi-window mode, 50% otherwise.
 */
package com.ixvano.android.danimeapp.component

import android.app.Activity
import android.app.Dialog
import com.ixvano.android.danimeapp.util.ContextUtils

open class ResizableDialog {

    fun resize(activity: Activity, dialog: Dialog?) {
        val portrait = ContextUtils.isPortraitWindow(activity)
        val ratio = if (activity.isInMultiWindowMode ||
            portrait
        ) {
            0.9f
        } else {
            0.5f
        }
        resize(activity, dialog, ratio)
    }

    private fun resize(
        activity: Activity,
        container: Dialog?,
        xAxisRatio: Float
    ) {
        // A dialog that is null, not showing or without a window is left unchanged.
        if (container == null) {
            return
        }
        if (!container.isShowing) {
            return
        }
        val window = container.window
        if (window == null) {
            return
        }
        val size = ContextUtils.getDisplaySize(activity)
        val attributes = window.attributes
        // Only the width changes; for example a 1920 px display at 0.5 gives 960. The height keeps
        // its current value.
        attributes.width = (size.x.toFloat() * xAxisRatio).toInt()
        window.attributes = attributes
    }
}
