/*
 * Inflates a download indicator layout into itself and passes taps on its cancel button, with a
 * caller-chosen index, to a listener held by a strong reference. setListener stores the listener,
 * and setupIndicator defers the button binding through MainThreadRunner.post. The listener is read
 * only at tap time, so it can be set before or after setup.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.R
import unnamed.MainThreadRunner
import unnamed.inflateView

class BookSeriesDownloadIndicatorView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    interface IndicatorCancelListener {
        fun onCancel(index: Int)
    }

    var delegate: IndicatorCancelListener? = null

    init {
        inflateView(context, R.layout.book_series_download_indicator_view, this)
    }

    fun setListener(listener: IndicatorCancelListener) {
        delegate = listener
    }

    fun setupIndicator(index: Int) {
        MainThreadRunner.post {
            bindCancelButton(index)
        }
    }

    private fun bindCancelButton(index: Int) {
        val cancelButton = findViewById<Button>(R.id.indicator_cancel_button)
        cancelButton.setOnClickListener {
            delegate?.onCancel(index)
        }
    }
}
