/*
 * Container that clips its children to a shape with one curved side and can play an expanding
 * circle ripple over itself. When the isLeft attribute is set, the clip keeps the left part,
 * bounded on the right by a cubic Bezier curve that bulges toward the right edge; otherwise the
 * shape is mirrored. drawRipple adds a temporary child that scales a grey translucent circle up to
 * the diagonal and removes that child when the animation ends. The width and height from the last
 * draw are shared with the inner view to size and centre the circle.
 */
package com.ixvano.android.danimeapp.component

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import unnamed.StyleableIds

class RippleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Refreshed on each dispatchDraw and read by the ripple view, so a ripple started before the
     * first draw uses zero sizes.
     */
    private var parentHeight: Float = 0f
    private var parentWidth: Float = 0f
    private var animationColor = Color.rgb(170, 170, 170)
    /**
     * 63 out of 255, about a quarter opacity.
     */
    private val animationAlpha = 256 / 4 - 1

    /**
     * Radius in pixels of the circle before scaling; the scale factor is divided by it.
     */
    private val initialRadiusSize: Int = 100
    /**
     * Transparent child added first, so it sits beneath any ripple views; setBackgroundViewColor
     * sets its colour.
     */
    private var backgroundView: View = View(context)

    private var isLeft = false

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, StyleableIds.RippleView, defStyleAttr, 0)
        try {
            // Index 0 of the StyleableIds.RippleView array picks the side; the default is the
            // right-hand shape.
            isLeft = typedArray.getBoolean(0, false)
        } finally {
            typedArray.recycle()
        }

        backgroundView.setBackgroundColor(Color.TRANSPARENT)
        this.addView(backgroundView)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // 前回描画時の幅の中央を曲線の始点にする
        var cx = (parentWidth * 0.5).toFloat()

        val path = Path()
        parentWidth = width.toFloat()
        parentHeight = height.toFloat()

        when (isLeft) {
            true -> {
                // Example: at 300 x 200 the ratio is 1.5, so cx becomes 225 here (75 in the
                // mirrored branch). Narrower views keep half of the previous width.
                if ((parentWidth / parentHeight) > 0.75) {
                    cx = parentWidth * 0.75f
                }
                path.moveTo(cx, 0f)
                // Bezier(3次)を使って制御する
                path.cubicTo(
                    parentWidth,
                    parentHeight * 0.25f,
                    parentWidth,
                    parentHeight * 0.75f,
                    cx,
                    parentHeight
                )
                // Closing back along the left edge keeps the area between the left edge and the
                // curve, whose control points on the right edge make it bulge outward.
                path.lineTo(0f, parentHeight)
                path.lineTo(0f, 0f)
            }
            else -> {
                if ((parentWidth / parentHeight) > 0.75) {
                    cx = parentWidth * 0.25f
                }
                path.moveTo(cx, 0f)
                path.cubicTo(
                    0f,
                    parentHeight * 0.25f,
                    0f,
                    parentHeight * 0.75f,
                    cx,
                    parentHeight
                )
                // Mirror image: the kept area runs from the curve to the right edge.
                path.lineTo(parentWidth, parentHeight)
                path.lineTo(parentWidth, 0f)
            }
        }
        path.close()

        canvas.save()
        // Clipping before super.dispatchDraw limits every child, ripples included, to the path;
        // save and restore keep the clip from affecting later drawing.
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    /**
     * 波紋アニメーションを行う
     */
    fun drawRipple() {
        // アニメーションViewの生成
        val rippleView = RippleAnimationView(context)
        rippleView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Added after backgroundView, so the ripple draws above it.
        this.addView(rippleView)

        // アニメーションの開始
        rippleView.animateRipple(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Removing the view at the end stops repeated ripples from piling up as children.
                this@RippleView.removeView(rippleView)
            }
        })
    }

    /**
     * 背景色を変更する
     */
    fun setBackgroundViewColor(color: Int) {
        this.backgroundView.setBackgroundColor(color)
    }

    inner class RippleAnimationView(context: Context) : View(context) {
        private val paint: Paint
        private var animator: ViewPropertyAnimator? = null

        init {
            paint = Paint()
            paint.color = animationColor
            paint.style = Paint.Style.FILL
            paint.alpha = animationAlpha
        }

        /**
         * 波紋のアニメーションを行う
         */
        fun animateRipple(listener: Animator.AnimatorListener) {
            // 親Viewの対角線の長さまで拡大する
            val scale = Math.hypot(
                parentWidth.toDouble(),
                parentHeight.toDouble()
            ).toFloat() / initialRadiusSize

            // Cancels any earlier animation on this view. Scale example: a 300 x 400 parent has a
            // diagonal of 500, so the 100 px circle grows by a factor of 5.
            animator?.cancel()
            // The view fades to alpha 0.1 over 400 ms while it grows; the passed listener receives
            // the end event.
            animator = this.animate()
                .scaleX(scale)
                .scaleY(scale)
                .alpha(0.1f)
                .setDuration(400)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(listener)
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Uses the parent's cached size, so the circle is centred on the parent as it was at
            // its last draw.
            val cx = parentWidth / 2f
            val cy = parentHeight / 2f
            val radius = initialRadiusSize.toFloat()

            paint.isAntiAlias = true

            // 波を生成
            canvas.drawCircle(cx, cy, radius, paint)

            super.dispatchDraw(canvas)
        }
    }
}
