/*
 * Seek bar that swaps its thumb between a pressed and a normal drawable on request, and keeps the
 * progress drawable fully opaque while the bar is disabled.
 */
package com.ixvano.android.danimeapp.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSeekBar
import com.ixvano.android.danimeapp.R

class CustomSeekBar : AppCompatSeekBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * ボタン押下時と離した際につまみのデザインを変える。
     *
     * @param context コンテクスト
     * @param pressed true=押下時BIG, false=押下終了時SMALL
     */
    fun changeThumbSize(
        context: Context,
        pressed: Boolean
    ) {
        // The early return stops the normal thumb from replacing the pressed one just set.
        if (pressed) {
            thumb =
                AppCompatResources.getDrawable(context, R.drawable.player_thumb_pressed)
            return
        }
        this.thumb = AppCompatResources.getDrawable(context, R.drawable.player_thumb)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val progress = this.progressDrawable
        // This runs after the superclass has applied the new state, so the alpha of 255 replaces
        // any dimming on a disabled bar.
        if (!isEnabled && progress != null) {
            progress.alpha = 255
        }
    }
}
