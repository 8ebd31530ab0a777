/*
 * Appends each segment of the markup in order and makes tagged segments bold. The exclusive span
 * flags stop text appended later from taking on the bold.
 */
package unnamed

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

fun SpannableStringBuilder.appendTaggedText(taggedString: TextMarkup) {
    taggedString.segments().forEach { (text, isTagged) ->
        val spannedText = SpannableString(text).apply {
            if (isTagged) {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        append(spannedText)
    }
}
