package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * A custom vertical SeekBar implementation.
 *
 * This class extends the standard [SeekBar] and rotates its orientation 90 degrees 
 * to display the slider vertically. Touch events are handled manually so that
 * the touch's Y-coordinate is mapped to the progress.
 */
class VerticalSeekBar : SeekBar {

	@JvmField
	var changeListener: OnSeekBarChangeListener? = null

	/**
	 * Constructor for the VerticalSeekBar.
	 * Supports various View instantiation contexts including XML inflation and programmatic creation.
	 *
	 * @param context The Context the view is running in.
	 * @param attrs The attributes of the XML tag that is inflating the view (optional).
	 * @param defStyle The default style to apply to this view (optional).
	 */
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context) : super(context)

	/**
	 * Recalculates and updates the progress based on the provided touch position.
	 * Since the view is rotated, the touch's Y-coordinate maps to the progress.
	 *
	 * @param event The MotionEvent containing the touch coordinates.
	 */
	fun updateProgressFromTouch(event: MotionEvent) {
		// The base handler still receives the event, but setProgress below overwrites whatever
		// progress it derives from the touch.
		super.onTouchEvent(event)
		// タッチした位置から進捗を計算（Y座標を使用）
		var progress = (max * event.y / height).roundToInt()
		// A touch dragged above or below the view gives a value outside 0..max, so it is clamped
		// to that range.
		if (progress < 0) {
			progress = 0
		}
		if (progress > max) {
			progress = max
		}
		// 進捗を更新
		setProgress(progress)
		// 表示を更新
		onSizeChanged(width, height, 0, 0)
		// The listener is called directly because setOnSeekBarChangeListener keeps it here and
		// never passes it to the base SeekBar.
		changeListener?.onProgressChanged(this, progress, true)
	}

	/**
	 * Re-applies the swapped width and height of the rotated view.
	 */
	fun refreshRotatedSize() {
		// onSizeChanged swaps width and height before calling super, so this re-lays out the
		// rotated track.
		onSizeChanged(width, height, 0, 0)
	}

	override fun onDraw(canvas: Canvas) {
		val saveCount = canvas.save()
		// Rotating 90 degrees moves the drawing out of the view; translating by -width brings it
		// back inside.
		canvas.rotate(90f)
		canvas.translate(0f, -width.toFloat())
		super.onDraw(canvas)
		canvas.restoreToCount(saveCount)
	}

	@Synchronized
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The specs are measured swapped and the result is swapped back, so a horizontal bar fills
		// a vertical slot.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec)
		setMeasuredDimension(measuredHeight, measuredWidth)
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		// Width and height are swapped so the base class lays out its track along the tall side.
		super.onSizeChanged(h, w, oldh, oldw)
	}

	/**
	 * Handles touch events to update the progress of the SeekBar in a vertical orientation.
	 * 縦方向のSeekBarでのタッチイベント処理
	 *
	 * @param event The MotionEvent instance describing the touch action
	 * @return true if the event was handled by this view, false otherwise
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		// Returning false lets a disabled bar pass touches on to its parent.
		if (!isEnabled) {
			return false
		}
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				// Down only starts tracking; progress changes on move and up.
				changeListener?.onStartTrackingTouch(this)
				isPressed = true
				isSelected = true
				return true
			}
			MotionEvent.ACTION_MOVE -> {
				updateProgressFromTouch(event)
				isPressed = true
				isSelected = true
				return true
			}
			MotionEvent.ACTION_UP -> {
				updateProgressFromTouch(event)
				changeListener?.onStopTrackingTouch(this)
				isPressed = false
				isSelected = false
				return true
			}
			MotionEvent.ACTION_CANCEL -> {
				// Cancel leaves progress unchanged and sends no stop-tracking callback.
				super.onTouchEvent(event)
				isPressed = false
				isSelected = false
				return true
			}
			else -> {
				// Other actions are consumed without effect.
				return true
			}
		}
	}

	/**
	 * Overrides the default listener to keep track of changes made by this custom view.
	 *
	 * @param onChangeListener The listener that should be notified of changes
	 */
	override fun setOnSeekBarChangeListener(onChangeListener: OnSeekBarChangeListener) {
		changeListener = onChangeListener
	}

	/**
	 * Synchronized method to update the progress value and refresh the visual representation.
	 *
	 * @param progress The current progress level
	 */
	@Synchronized
	override fun setProgress(progress: Int) {
		super.setProgress(progress)
		// Every progress change, including ones made in code, re-applies the rotated size.
		refreshRotatedSize()
	}

}
