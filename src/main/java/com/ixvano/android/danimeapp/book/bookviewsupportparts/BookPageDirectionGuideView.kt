/*
 * Shows a short fade-in/fade-out hint telling the reader which page-turn mode and direction are
 * active. showGuide defers the work through MainThreadRunner.post. startGuideAnimation then reads
 * the shared PageChangeGuide.currentGuide, picks an arrow drawable and a label for it, and runs
 * one alpha animation on the whole layout. The animation listener makes the view visible when the
 * animation starts and sets it to GONE when it ends, while GuideType.NONE hides the view without
 * animating.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.R
import unnamed.GuideType
import unnamed.MainThreadRunner
import unnamed.PageChangeGuide

class BookPageDirectionGuideView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    fun showGuide() {
        MainThreadRunner.post {
            startGuideAnimation()
        }
    }

    private fun startGuideAnimation() {
        // The full run is 2000 ms: alpha goes from 0 to 1 over the first 1000 ms, then the single
        // REVERSE repeat takes it from 1 back to 0 over the next 1000 ms.
        val animation: Animation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 1000L
            repeatMode = Animation.REVERSE

            // フェードインの後に 1 回だけ逆再生する。
            // 逆再生で alpha を 0 に戻し、終了時にガイドを hide する。
            repeatCount = 1
            // Keeps the final alpha of 0 applied after the animation ends instead of restoring
            // full opacity.
            fillAfter = true
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Animation has no visibility property, so this and onAnimationEnd set the
                    // visibility of this guide view itself.
                    visibility = VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    visibility = GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }

        val image = findViewById<ImageView>(R.id.book_page_direction_guide_image)
        val text = findViewById<TextView>(R.id.book_page_direction_guide_text)
        // Horizontal modes use the right or left arrow and both vertical modes use the down arrow;
        // the label only tells slide apart from free scroll.
        when (PageChangeGuide.currentGuide) {
            GuideType.NONE -> {
                visibility = GONE
            }
            GuideType.HORIZONTAL_RIGHT_SLIDE -> {
                startAnimation(animation)
                image.setImageResource(R.drawable.ic_book_page_guide_right)
                text.text = "スライド"
            }
            GuideType.HORIZONTAL_LEFT_SLIDE -> {
                startAnimation(animation)
                image.setImageResource(R.drawable.ic_book_page_guide_left)
                text.text = "スライド"
            }
            GuideType.HORIZONTAL_RIGHT_FREESCROLL -> {
                startAnimation(animation)
                image.setImageResource(R.drawable.ic_book_page_guide_right)
                text.text = "フリースクロール"
            }
            GuideType.HORIZONTAL_LEFT_FREESCROLL -> {
                startAnimation(animation)
                image.setImageResource(R.drawable.ic_book_page_guide_left)
                text.text = "フリースクロール"
            }
            GuideType.VERTICAL_FREESCROLL -> {
                startAnimation(animation)
                image.setImageResource(R.drawable.ic_book_page_guide_down)
                text.text = "フリースクロール"
            }
            GuideType.VERTICAL_SLIDE -> {
                startAnimation(animation)
                image.setImageResource(R.drawable.ic_book_page_guide_down)
                text.text = "スライド"
            }
        }
    }
}
