/*
 * Provides the shared slider row used by the direction-specific views: page/index conversion,
 * layout states for analysis, focus handling and the back jump button. Subclasses override
 * bindPage to fill mPageSlider and mPageSliderViewModel. The other methods read those fields and
 * leave the slider alone while they are null. Most view changes are wrapped in
 * MainThreadRunner.post. The back jump button's click disables it and then notifies the delegate
 * through a weak reference.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.ixvano.android.danimeapp.R

import java.lang.ref.WeakReference

import unnamed.BookPageNavigator
import unnamed.EventSink
import unnamed.MainThreadRunner
import unnamed.PageChangeListener
import unnamed.PageNavigator

open class PageSliderView
@JvmOverloads
constructor(
    context: Context, attrs: AttributeSet
) : RelativeLayout(context, attrs) {
    // The base version ignores its arguments, so without an override mPageSlider and
    // mPageSliderViewModel stay null.
    open fun bindPage(currentPage: BookPageNavigator, beforePageJumpSign:Boolean, delegateReference: WeakReference<EventSink>?) {
        // do nothing.
    }

    var mPageSlider: SeekBar? = null
    // Its currentPage supplies the total and current page, and SeekBarListener writes page numbers
    // into it while sliding.
    var mPageSliderViewModel: PageNavigator? = null

    // レイアウトからページ遷移に必要なビュー操作を振り分けるための変数
    var mListener: WeakReference<PageChangeListener>? = null

    // 戻るジャンプボタン押下を通知するデリゲート
    var delegate: WeakReference<EventSink>? = null

    // The button is disabled before the delegate is told. If the delegate reference is null or
    // cleared, only the button changes. This method is not wrapped in a post.
    fun disableBackButton() {
        disableBackJumpButton()
        delegate?.get()?.onBackJumpTapped()
    }

    // プログレスバーを隠す処理
    fun hideProgress() {
        // INVISIBLE keeps the spinner's space in the layout, unlike the slider background, which
        // uses GONE.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    // スライダの背景を隠す処理
    fun hideSliderBackground() {
        findViewById<View>(R.id.slider_background).visibility = View.GONE
    }

    // インデクスからページを算出する処理
    fun toDisplayPage(index: Int) : Int {
        return index + 1
    }

    // プログレスバーを表示する処理
    fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    // スライダの背景を表示する処理
    fun showSliderBackground() {
        findViewById<View>(R.id.slider_background).visibility = View.VISIBLE
    }

    // ページ数からインデクスを算出する処理
    fun toIndex(page : Int) : Int {
        // Page 1 maps to index 0, and toDisplayPage undoes this: toDisplayPage(toIndex(p)) equals
        // p.
        return page - 1
    }

    fun updateCurrentPage(progress: Int) {
        // Page numbers start at 1, so 0 or a negative value would give a negative index. Such
        // calls are dropped: 0 is ignored, and 5 sets progress 4.
        if (progress <= 0) {
            return
        }
        MainThreadRunner.post {
            mPageSlider?.progress = toIndex(progress)
        }
    }

    fun setAnalyzingLayout() {
        MainThreadRunner.post {
            // レイアウト調整
            val seekBar = findViewById<SeekBar>(R.id.page_slider)
            // While analyzing, the slider is disabled and the total count and its icon are hidden
            // behind the spinner. setAnalyzeCompleteLayout reverses each step.
            seekBar.isEnabled = false

            val imageView = findViewById<ImageView>(R.id.totalpage_image)
            imageView.visibility = View.INVISIBLE
            val rightText = findViewById<TextView>(R.id.totalpage_text)
            rightText.visibility = View.INVISIBLE
            showProgress()
        }
    }

    fun setAnalyzeCompleteLayout() {
        MainThreadRunner.post {
            // レイアウト調整
            val seekBar = findViewById<SeekBar>(R.id.page_slider)
            seekBar.isEnabled = true

            val imageView = findViewById<ImageView>(R.id.totalpage_image)
            imageView.visibility = View.VISIBLE
            val rightText = findViewById<TextView>(R.id.totalpage_text)
            rightText.visibility = View.VISIBLE
            hideProgress()
        }
    }

    fun setBackButtonEvent() {
        MainThreadRunner.post {
            val button = findViewById<ImageButton>(R.id.book_before_jumped_page)
            // The safe call means a layout without the back jump button skips the wiring.
            button?.let { it.setOnClickListener {
                onBackButtonClick(it)
            } }
        }
    }

    // スライダ周りのビューをフォーカス対象外にする
    fun setFocusOut(){
        MainThreadRunner.post {
            // All four slider-row views are made non-focusable, so focus-based navigation passes
            // over the row.
            val array = arrayOf(R.id.page_slider_view_constrainlayout, R.id.page_slider,R.id.totalpage_text,R.id.book_before_jumped_page)
            for (arrayIt in array) {
                val view = findViewById<View>(arrayIt)
                view.isFocusable = false
            }
        }
    }

    // ページ数表示をリフレッシュする処理。
    fun refreshPageSlider() {
        // The page number is reset on the calling thread, before the posted update reads it back.
        // Before bindPage, the null navigator makes both steps do nothing.
        mPageSliderViewModel?.currentPage?.resetPageNumber()
        MainThreadRunner.post {
            updateTotalPage()
        }
    }

    private fun enableBackButton() {
        val button = findViewById<ImageButton>(R.id.book_before_jumped_page)
        button.isEnabled = true
    }

    private fun onBackButtonClick(view_parent: View) {
        // The clicked view is the back jump button itself, so it ends up disabled and the delegate
        // gets onBackJumpTapped.
        disableBackButton()
        view_parent.isEnabled = false
    }

    fun postEnableBackButton() {
        MainThreadRunner.post {
            // enableBackButton looks up the button directly, so this wraps it in a posted block.
            enableBackButton()
        }
    }

    private fun disableBackJumpButton() {
        // 戻るジャンプボタンの無効化
        val button = findViewById<ImageButton>(R.id.book_before_jumped_page)
        button.isEnabled = false
    }

    private fun updateTotalPage() {

        val navigator: BookPageNavigator? = mPageSliderViewModel?.currentPage

        val totalPages: Int? = navigator?.getTotalPages()
        val pageNumber: Int? = navigator?.getPageNumber()

        // 総ページが確定してないと更新しない。
        if (totalPages == null) {
            // 何もしない。
        } else {

            // For example, 120 total pages gives max 119 and the label "120". A null total leaves
            // both unchanged.
            mPageSlider?.max = toIndex(totalPages)
            val totalPageText = findViewById<TextView>(R.id.totalpage_text)

            totalPageText.text = "$totalPages"
        }

        if (pageNumber == null) {
            // 何もしない。
        } else {
            // updateCurrentPage drops values below 1 and posts the progress change, so page 5
            // becomes progress 4.
            updateCurrentPage(pageNumber)
        }
    }
}
