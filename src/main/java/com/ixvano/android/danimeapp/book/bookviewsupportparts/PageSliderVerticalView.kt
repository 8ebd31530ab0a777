/*
 * Ties a book page navigator to the slider row and forwards slider movement as page events.
 * bindPage runs as a posted block. It wraps currentPage in a PageNavigator, sets the SeekBar's max
 * and progress from the known total and current page, and attaches SeekBarListener. It then saves
 * the delegate and sets up the back jump button. During a drag, the listener passes each page to
 * the navigator and the listener as it moves. When the drag ends, it sends the last page once as
 * the selection.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

import java.lang.ref.WeakReference

import unnamed.BookPageNavigator
import unnamed.EventSink
import unnamed.MainThreadRunner
import unnamed.PageNavigator

class PageSliderVerticalView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : PageSliderView(context, attrs) {
    override fun bindPage(currentPage: BookPageNavigator, beforePageJumpSign:Boolean, delegateReference: WeakReference<EventSink>?) {
        MainThreadRunner.post {
            val konstraintLayout = findViewById<ConstraintLayout>(R.id.page_slider_view_constrainlayout)
            // Giving the container a click listener makes it clickable, so stray taps on the row
            // are swallowed without any action.
            konstraintLayout.setOnClickListener {
                onContainerClick(it)
            }

            mPageSlider = findViewById(R.id.page_slider)

            mPageSliderViewModel = PageNavigator(currentPage)
            mPageSliderViewModel?.let { provider ->
                mPageSlider?.let { seekBar ->
                    provider.currentPage.getTotalPages()?.let {
                        // Index range is total minus one: 300 total pages gives max 299 and the
                        // label "300". An unknown total skips both.
                        seekBar.max = toIndex(it)
                        findViewById<TextView>(R.id.totalpage_text).text = "$it"
                    }
                    provider.currentPage.getPageNumber()?.let {
                        seekBar.progress = toIndex(it)
                    }
                }
            }
            // Attached after the starting max and progress are set, so this listener does not see
            // them.
            mPageSlider?.setOnSeekBarChangeListener(SeekBarListener(this))
            delegate = delegateReference
            val beforeJumpedPage = findViewById<ImageButton>(R.id.book_before_jumped_page)
            // The button's enabled state mirrors beforePageJumpSign. The click handler is wired
            // separately by setBackButtonEvent.
            beforeJumpedPage.isEnabled = beforePageJumpSign
            setBackButtonEvent()
        }
    }

    private fun onContainerClick(view: View) {
        // コンテナ領域がクリックされても処理しないダミーのイベントリスナ
    }

    private class SeekBarListener(private val view: PageSliderVerticalView) : SeekBar.OnSeekBarChangeListener {

        /**
         * Last page reached by the slider since the most recent touch started, or null if progress
         * has not moved since then.
         */
        private var pendingPage: Int? = null

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            Log.v("onProgressChanged:" + progress)
            // fromUser is not consulted, so code-driven progress changes are reported too. For
            // example, progress 99 becomes page 100.
            val page = view.toDisplayPage(progress)
            pendingPage = page
            view.mPageSliderViewModel?.setPageIndex(page)
            view.mListener?.get()?.onPageSliding(page)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            Log.v("onStartTrackingTouch")
            pendingPage = null
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Log.v("onStopTrackingTouch")
            // A release with no prior progress change sends nothing. Selection is sent before the view
            // model resets its pending page.
            pendingPage?.let { page ->
                view.mListener?.get()?.onPageSelected(page)
                view.mPageSliderViewModel?.reset()
            }
        }
    }
}
