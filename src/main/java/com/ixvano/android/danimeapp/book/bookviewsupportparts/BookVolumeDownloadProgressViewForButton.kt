/*
 * Shows the same kind of circular download progress, but with its own button layout and a cancel
 * callback that takes no index. The listener sits behind a WeakReference, so it has to be held
 * elsewhere or cancel taps are dropped. setupProgressBar and postProgress both defer their work
 * through MainThreadRunner.post.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference
import unnamed.MainThreadRunner
import unnamed.inflateView

class BookVolumeDownloadProgressViewForButton(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    interface ButtonCancelListener {
        fun onCancel()
    }

    private var delegateRef: WeakReference<ButtonCancelListener>? = null

    var delegate: WeakReference<ButtonCancelListener>?
        get() = delegateRef
        set(value) { delegateRef = value }

    val maxProgress = 100

    init {
        inflateView(context, R.layout.book_volume_download_progress_view_for_button, this)
    }

    fun setListener(listener: ButtonCancelListener) {
        delegate = WeakReference(listener)
    }

    /**
     * The listener is looked up only when the button is tapped, so setListener can be called
     * before or after this.
     */
    fun setupProgressBar() {
        MainThreadRunner.post {
            val cancelButton = findViewById<Button>(R.id.progress_cancel_button)
            cancelButton.setOnClickListener {
                delegate?.get()?.onCancel()
            }
        }
    }

    fun postProgress(progress: Float) {
        MainThreadRunner.post {
            updateProgress(progress)
        }
    }

    private fun updateProgress(progress: Float) {
        val progressBar = findViewById<ProgressBar>(R.id.book_volume_download_progress_circular_progress_bar)
        // Converts the fraction to a percentage by truncation: 1.0 gives 100 and 0.999 gives 99.
        progressBar.progress = (progress * maxProgress).toInt()
    }
}
