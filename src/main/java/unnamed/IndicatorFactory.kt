package unnamed

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Builds a [LoadingIndicator]: a full-size layer holding a mask view and a centred progress bar,
 * added on top of [parent]; hiding the indicator removes the layer again.
 */
internal object IndicatorFactory {
    /** The indicator with the grey half-transparent mask over the content. */
    @JvmStatic
    fun create(context: Context, parent: ViewGroup): LoadingIndicator =
        createLight(context, parent).apply { applyMaskColor() }

    /** The indicator whose mask is left clear: the content stays visible as it is. */
    @JvmStatic
    fun createLight(context: Context, parent: ViewGroup): LoadingIndicator {
        val container = FrameLayout(context)
        val mask = View(context)
        // The mask takes the taps, so the content under it cannot be used while loading.
        mask.isClickable = true
        container.addView(mask, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val progress = ProgressBar(context)
        container.addView(progress, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        parent.addView(container, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return LoadingIndicator(progress, mask, container)
    }

    /** The indicator without the grey mask colour (applyMaskColor is not called): taps stay blocked. */
    @JvmStatic
    fun createLightIndicator(context: Context, parent: ViewGroup): LoadingIndicator = createLight(context, parent)
}
