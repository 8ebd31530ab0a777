/*
 * Binds a page navigator to the slider row, then relays slider movement to the page change
 * listener. Inside a posted block, bindPage creates a PageNavigator from currentPage, sets the
 * SeekBar range and position from its total and current page, installs SeekBarListener, stores the
 * delegate and sets up the back jump button. SeekBarListener writes each moved-to page into the
 * shared navigator and reports it as sliding. On release it reports the final page as selected.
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

class PageSliderRightDirectionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
) : PageSliderView(context, attrs) {
    override fun bindPage(currentPage: BookPageNavigator, beforePageJumpSign:Boolean, delegateReference: WeakReference<EventSink>?) {
        MainThreadRunner.post {
            val konstraintLayout = findViewById<ConstraintLayout>(R.id.page_slider_view_constrainlayout)
            // A click listener makes the container clickable, so taps that land between the child
            // views stop here with no effect.
            konstraintLayout.setOnClickListener {
                onContainerClick(it)
            }

            mPageSlider = findViewById(R.id.page_slider)

            mPageSliderViewModel = PageNavigator(currentPage)
            mPageSliderViewModel?.let { provider ->
                mPageSlider?.let { slider ->
                    provider.currentPage.getTotalPages()?.let {
                        // Converted to a zero-based index: 50 total pages gives max 49 while the
                        // label reads 50. Nothing changes while the total is null.
                        slider.max = toIndex(it)
                        findViewById<TextView>(R.id.totalpage_text).text = "$it"
                    }
                    provider.currentPage.getPageNumber()?.let {
                        // Page numbers are one-based, so page 10 puts the thumb at progress 9.
                        slider.progress = toIndex(it)
                    }
                }
            }
            // The listener is installed after the initial max and progress, so it does not receive
            // those first values.
            mPageSlider?.setOnSeekBarChangeListener(SeekBarListener(this))
            delegate = delegateReference
            val beforeJumpedPage = findViewById<ImageButton>(R.id.book_before_jumped_page)
            // Whether the back jump button starts enabled is decided only by the caller's
            // beforePageJumpSign.
            beforeJumpedPage.isEnabled = beforePageJumpSign
            setBackButtonEvent()
        }
    }

    private fun onContainerClick(view: View) {
        // コンテナ領域がクリックされても処理しないダミーのイベントリスナ
    }

    private class SeekBarListener(private val view: PageSliderRightDirectionView) : SeekBar.OnSeekBarChangeListener {

        /**
         * Null until the first progress change. It is cleared when a touch starts.
         */
        private var pendingPage: Int? = null

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            Log.v("onProgressChanged:" + progress)
            // Every progress change counts, whether from the user or from code, because fromUser
            // is not checked. Progress 0 gives page 1.
            val page = view.toDisplayPage(progress)
            pendingPage = page
            view.mPageSliderViewModel?.setPageIndex(page)
            view.mListener?.get()?.onPageSliding(page)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            Log.v("onStartTrackingTouch")
            // A new touch forgets any page left over from earlier programmatic moves.
            pendingPage = null
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Log.v("onStopTrackingTouch")
            // Nothing is sent if the progress never changed. Selection is reported before the view
            // model resets its pending page.
            pendingPage?.let { page ->
                view.mListener?.get()?.onPageSelected(page)
                view.mPageSliderViewModel?.reset()
            }
        }
    }
}
