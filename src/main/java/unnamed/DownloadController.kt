package unnamed

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixvano.android.danimeapp.R

/**
 * The progress overlay of a running book download: a mask over the screen with a progress bar, a
 * "current/max" count and a cancel button that reports onLoadCanceled to the listener. It is
 * shown from show() until hide().
 */
class DownloadController internal constructor(
    private val parent: ViewGroup,
    private val container: View,
    private val progressBar: ProgressBar,
    private val countText: TextView,
    cancelButton: Button
) {
    interface Listener {
        fun onLoadCanceled()
    }

    interface DownloadListener : Listener

    private var listener: Listener? = null
    private var showing = false

    init {
        container.visibility = View.GONE
        cancelButton.setOnClickListener { listener?.onLoadCanceled() }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun show() {
        showing = true
        container.visibility = View.VISIBLE
    }

    fun updateProgress(current: Int, max: Int) {
        progressBar.max = if (max > 0) max else 1
        progressBar.progress = current.coerceIn(0, progressBar.max)
        countText.text = "$current/$max"
    }

    fun isDownloading(): Boolean = showing

    /** Removes the overlay; the controller is not shown again. */
    fun hide() {
        showing = false
        listener = null
        parent.removeView(container)
    }
}

/** Puts a DownloadController's overlay over [parent], hidden until show(). */
class DownloadControllerFactory {
    fun create(activity: android.app.Activity, parent: ViewGroup): DownloadController {
        val container = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(0x99, 0, 0, 0))
            // The mask takes the taps, so the screen under it cannot be used while downloading.
            isClickable = true
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        val countText = TextView(activity).apply { setTextColor(Color.WHITE) }
        val cancelButton = Button(activity).apply { setText(R.string.button_cancel) }
        column.addView(progressBar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addView(countText)
        column.addView(cancelButton)
        container.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        parent.addView(container, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return DownloadController(parent, container, progressBar, countText, cancelButton)
    }
}
