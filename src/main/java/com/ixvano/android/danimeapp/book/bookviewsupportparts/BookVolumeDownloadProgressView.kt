/*
 * Inflates a circular download progress layout into itself, shows a 0–1 fraction as a percentage,
 * and passes cancel taps with an index to a listener. The listener is kept only through a
 * WeakReference, so once it has been garbage collected, taps do nothing. Both the button binding
 * and the progress updates are deferred through MainThreadRunner.post.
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

class BookVolumeDownloadProgressView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    interface ProgressCancelListener {
        fun onCancel(index: Int)
    }

    private var delegateRef: WeakReference<ProgressCancelListener>? = null
    var delegate: WeakReference<ProgressCancelListener>?
        get() = delegateRef
        set(value) { delegateRef = value }

    val maxProgress = 100

    init {
        inflateView(context, R.layout.book_volume_download_progress_view, this)
    }

    fun setListener(listener: ProgressCancelListener) {
        delegate = WeakReference(listener)
    }

    fun setupProgressBar(index: Int) {
        MainThreadRunner.post {
            bindCancelButton(index)
        }
    }

    private fun bindCancelButton(index: Int) {
        val cancelButton = findViewById<Button>(R.id.progress_cancel_button)
        // Calling setupProgressBar again replaces this click listener with one for the new index.
        cancelButton.setOnClickListener {
            delegate?.get()?.onCancel(index)
        }
    }

    fun postProgress(progress: Float) {
        MainThreadRunner.post {
            updateProgress(progress)
        }
    }

    private fun updateProgress(progress: Float) {
        val progressBar = findViewById<ProgressBar>(R.id.book_volume_download_progress_circular_progress_bar)
        // The fraction is scaled by maxProgress and truncated; for example, 0.427 becomes 42.7 and
        // is stored as 42.
        progressBar.progress = (progress * maxProgress).toInt()
    }
}
