/*
 * Connects a book's page navigator to the slider row and turns slider movement into page events.
 * bindPage does its work inside a MainThreadRunner.post block. In order, it builds a
 * PageNavigator, sizes the SeekBar from the total page count, moves the thumb to the current page,
 * attaches SeekBarListener and sets up the back jump button. The listener shares the view's
 * mPageSliderViewModel and mListener. It reports each progress change as a sliding page, and it
 * reports the last page once when a touch is released.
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

class PageSliderLeftDirectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : PageSliderView(context, attrs) {
    override fun bindPage(currentPage: BookPageNavigator, beforePageJumpSign:Boolean, delegateReference: WeakReference<EventSink>?) {
        MainThreadRunner.post {
            val konstraintLayout = findViewById<ConstraintLayout>(R.id.page_slider_view_constrainlayout)
            // Setting any click listener makes the container clickable, so taps on empty parts of
            // the row are consumed here and do nothing.
            konstraintLayout.setOnClickListener {
                onContainerClick(it)
            }

            mPageSlider = findViewById(R.id.page_slider)

            mPageSliderViewModel = PageNavigator(currentPage)
            mPageSliderViewModel?.let { provider ->
                mPageSlider?.let { slider ->
                    provider.currentPage.getTotalPages()?.let {
                        // Slider positions are zero-based: with 200 total pages, max becomes 199
                        // and the label shows 200. A null total leaves both untouched.
                        slider.max = toIndex(it)
                        findViewById<TextView>(R.id.totalpage_text).text = "$it"
                    }
                    provider.currentPage.getPageNumber()?.let {
                        slider.progress = toIndex(it)
                    }
                }
            }
            // The listener is attached only after max and progress are set, so this new listener
            // is not told about those starting values.
            mPageSlider?.setOnSeekBarChangeListener(SeekBarListener(this))
            delegate = delegateReference
            val beforeJumpedPage = findViewById<ImageButton>(R.id.book_before_jumped_page)
            // The enabled state comes straight from beforePageJumpSign. setBackButtonEvent then
            // posts the click wiring as a separate block.
            beforeJumpedPage.isEnabled = beforePageJumpSign
            setBackButtonEvent()
        }
    }

    private fun onContainerClick(view: View) {
        // コンテナ領域がクリックされても処理しないダミーのイベントリスナ
    }

    class SeekBarListener(private val view: PageSliderLeftDirectionView) : SeekBar.OnSeekBarChangeListener {

        /**
         * Last page reached by the slider. It stays null until the first progress change and is
         * cleared when a touch starts.
         */
        private var pendingPage: Int? = null

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            Log.v("onProgressChanged:" + progress)
            // fromUser is ignored, so programmatic moves such as updateCurrentPage also set the
            // pending page and report sliding. For example, progress 36 becomes page 37.
            val page = view.toDisplayPage(progress)
            pendingPage = page
            view.mPageSliderViewModel?.setPageIndex(page)
            view.mListener?.get()?.onPageSliding(page)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            Log.v("onStartTrackingTouch")
            // Clearing here means a value left by an earlier programmatic move is never sent as a
            // selection for this touch.
            pendingPage = null
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Log.v("onStopTrackingTouch")
            // A touch released before any progress change sends nothing. The page is reported to
            // the listener before the view model resets its pending page.
            pendingPage?.let { page ->
                view.mListener?.get()?.onPageSelected(page)
                view.mPageSliderViewModel?.reset()
            }
        }
    }
}
