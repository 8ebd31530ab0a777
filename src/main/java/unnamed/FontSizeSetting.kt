package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

/** The text size of reflow books, one of a few steps, stored as its percentage. */
class FontSizeSetting {
    enum class FontSize(private val percent: Int) {
        SMALLEST(60), SMALLER(80), STANDARD(100), LARGER(120), LARGEST(150), HUGE(200);

        fun percentage(): Int = percent

        companion object {
            fun fromPercentage(percent: Int): FontSize? = entries.firstOrNull { it.percent == percent }
        }
    }

    /** The stored size, STANDARD when none (or an unknown one) is stored. */
    fun current(): FontSize {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        val key = PreferenceKey.BOOK_FONT_SIZE.key()
        return FontSize.fromPercentage(preferenceHelper.loadInt(key, FontSize.STANDARD.percentage()))
            ?: FontSize.STANDARD
    }

    /** The size the viewer shows now, else the stored one. */
    fun percentage(): Int {
        return ViewBridge.getInstance()?.getFontSize() ?: current().percentage()
    }

    private fun target(step: FontSizeStep): FontSize {
        val sizes = FontSize.entries
        val index = sizes.indexOf(current())
        return when (step) {
            FontSizeStep.BASIC -> FontSize.STANDARD
            FontSizeStep.INCREASE -> sizes[minOf(index + 1, sizes.size - 1)]
            FontSizeStep.DECREASE -> sizes[maxOf(index - 1, 0)]
        }
    }

    /** True when the step gives a size other than the one the viewer shows; false without a viewer. */
    fun isFontSizeChanged(step: FontSizeStep): Boolean {
        val shown = ViewBridge.getInstance()?.getFontSize() ?: return false
        return target(step).percentage() != shown
    }

    /** Stores the size the step gives and lays the book out again with it. */
    fun changeFontSize(step: FontSizeStep) {
        val viewBridge = ViewBridge.getInstance() ?: return
        val size = target(step)
        PreferenceHelper(MyApplication.getInstance()).save(PreferenceKey.BOOK_FONT_SIZE.key(), size.percentage())
        viewBridge.setFontSizeAndAnalyze(size.percentage())
    }

    /** Applies the stored size to the viewer. */
    fun applyStoredSize() {
        ViewBridge.getInstance()?.setFontSizeAndAnalyze(current().percentage())
    }

    companion object {
        fun reset() {
            PreferenceHelper(MyApplication.getInstance())
                .saveSync(PreferenceKey.BOOK_FONT_SIZE.key(), FontSize.STANDARD.percentage())
        }
    }
}
