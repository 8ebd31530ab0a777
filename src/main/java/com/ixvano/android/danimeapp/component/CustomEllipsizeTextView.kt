/*
 * Rewrites a TextView's content so that, when the last allowed line is ellipsized, the visible
 * text ends in "..." followed by a suffix read from the first attribute of the
 * StyleableIds.CustomEllipsizeTextView set. The rewrite runs at the start of every onDraw, before
 * normal drawing. It trims characters from the end until text, ellipsis and suffix together fit
 * the view width. resetText restores whatever the caller has stored in originalText.
 */
package com.ixvano.android.danimeapp.component

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import unnamed.StyleableIds

/**
 * 一部の文字列を変更できるように編集可能なテキストを保持する TextView。
 */
class CustomEllipsizeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * 編集前の元のテキストを保持する。
     */
    var originalText: String = ""

    // 省略文字以降に表示するテキスト。
    private var leaveText: String = ""

    init {
        val array =
            context.obtainStyledAttributes(
                attrs,
                StyleableIds.CustomEllipsizeTextView,
                0,
                0
            )
        // 省略文字以降に表示するテキストを取得して設定する。
        leaveText = array.getString(0) ?: ""
        array.recycle()
    }

    private fun setLabelAfterEllipsis() {
        // Without a layout nothing has been measured yet, so the text is cleared instead of
        // trimmed.
        if (layout == null) {
            text = ""
            return
        }

        // Only the ellipsis count of the last allowed line (maxLines - 1) is checked; when it is
        // zero the text already fits and is left untouched.
        if (layout.getEllipsisCount(maxLines - 1) == 0) {
            // 省略するテキストがない場合は無条件で終了する。
            return
        }

        // 表示されている範囲のテキスト。
        var visibleText =
            text.toString().substring(
                layout.getLineStart(0),
                layout.getLineEnd(
                    lineCount - 1
                )
            )
        // 表示可能な最大限の幅を取得。
        val maxTextWidth = width.toFloat()
        // 可変テキストの幅を取得。
        var labelWidth = paint.measureText("$visibleText$ELLIPSIS$leaveText")

        // Example: if "abcdef...X" is wider than the view, "f" is dropped and the string is
        // measured again. trim() also removes trailing spaces, so one step can shrink the text by
        // more than one character. At worst the loop stops at an empty visible part.
        while (labelWidth > maxTextWidth && visibleText.isNotEmpty()) {
            // 省略部分まで伸びる場合は1文字ずつ後方から削る。
            visibleText =
                visibleText
                    .substring(
                        0,
                        visibleText.length - 1
                    ).trim()
            labelWidth = paint.measureText("$visibleText$ELLIPSIS$leaveText")
        }
        text = "$visibleText$ELLIPSIS$leaveText"
    }

    /**
     * 現在の Text を originalText に戻す。
     */
    fun resetText() {
        text = originalText
    }

    override fun onDraw(canvas: Canvas) {
        setLabelAfterEllipsis()
        super.onDraw(canvas)
    }

    companion object {
        private const val ELLIPSIS = "..."
    }
}
