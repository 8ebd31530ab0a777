/*
 * Drives the reader's footer bar. It labels and wires the two navigation buttons and the settings,
 * font and orientation buttons, and it shows or hides them by content type. The parent view and
 * the footer listener are both held weakly and are looked up each time a handler or update runs. A
 * cleared view turns calls into no-ops, and a cleared or unset listener turns clicks into no-ops.
 * The constructor wires the font and orientation buttons once, while the navigation and settings
 * buttons get their handlers only when updateNavigationButtons runs. All public methods except
 * setListener go through MainThreadRunner.post and read the view inside the posted block.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

class BookFooterController {
    /**
     * Weak, so the controller does not keep the footer's view tree alive; every method returns
     * early once it has been cleared.
     */
    private val parentViewRef: WeakReference<View>
    /**
     * Null until setListener is called; clicks before then, or after the listener has been
     * collected, are ignored.
     */
    private var listenerRef: WeakReference<FooterListener>? = null

    /**
     * Only the footer base, font and orientation buttons are wired here; if the view is already
     * cleared at construction, nothing is wired and no later call repeats it.
     */
    constructor(parentView: View) {
        parentViewRef = WeakReference(parentView)
        setupListeners()
    }

    /**
     * Returns (next, previous). Only EPISODE uses the episode strings; VOLUME, EPISODE_VOLUME and
     * TITLE all use the volume strings. If the parent view has been cleared, both labels are empty
     * strings.
     */
    private fun getNavigationLabels(contentType: NavigationScope): Pair<String, String> {
        val nextLabel: String
        val prevLabel: String

        when (contentType) {
            NavigationScope.EPISODE -> {
                nextLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_next_episode) ?: ""
                prevLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_previous_episode) ?: ""
            }
            NavigationScope.VOLUME -> {
                nextLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_next_volume) ?: ""
                prevLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_previous_volume) ?: ""
            }
            NavigationScope.EPISODE_VOLUME -> {
                nextLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_next_volume) ?: ""
                prevLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_previous_volume) ?: ""
            }
            NavigationScope.TITLE -> {
                nextLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_next_volume) ?: ""
                prevLabel = parentViewRef.get()?.context?.getString(R.string.book_footer_previous_volume) ?: ""
            }
        }

        return Pair(nextLabel, prevLabel)
    }

    private fun setupListeners() {
        val layout = parentViewRef.get() ?: return

        val footerBase = layout.findViewById<ConstraintLayout>(R.id.layout_footer)
        // A click listener makes the footer background clickable, so taps on its empty area are
        // consumed here instead of reaching views beneath it.
        footerBase.setOnClickListener {
            // Do nothing
        }

        // Nullable lookup: a layout without an orientation or font button is tolerated here and in
        // the visibility methods.
        val orientationButton = layout.findViewById<ImageButton?>(R.id.book_footer_orientation)
        if (orientationButton != null) {
            orientationButton.setOnClickListener {
                // The listener is resolved on each click, so one set after construction still
                // receives the event.
                val listener = listenerRef?.get()
                listener?.onOrientationClick()
            }
        }

        val fontButton = layout.findViewById<ImageButton?>(R.id.book_footer_font)
        if (fontButton != null) {
            fontButton.setOnClickListener {
                val listener = listenerRef?.get()
                listener?.onFontClick()
            }
        }
    }

    // Left button goes back, right button goes forward
    private fun layoutLeftToRight(
        navigation: StatusHolder,
        nextLabel: String,
        previousLabel: String
    ) {
        val layout = parentViewRef.get() ?: return

        val leftButton = layout.findViewById<Button>(R.id.book_footer_left_button)
        leftButton.text = previousLabel
        leftButton.setOnClickListener { listenerRef?.get()?.onPreviousClick() }

        val rightButton = layout.findViewById<Button>(R.id.book_footer_right_button)
        rightButton.text = nextLabel
        rightButton.setOnClickListener { listenerRef?.get()?.onNextClick() }

        val settingsButton = layout.findViewById<ImageButton>(R.id.book_footer_setting)
        // The settings handler is installed only by the two layout methods, so it stays unwired
        // until the first updateNavigationButtons call.
        settingsButton.setOnClickListener { listenerRef?.get()?.onSettingClick() }

        // The previous button's visibility follows isEnabled() and the next button's follows
        // isSelected(); layoutRightToLeft swaps the sides but keeps each flag with the same
        // action.
        setLeftButtonVisible(navigation.isEnabled())
        setRightButtonVisible(navigation.isSelected())
    }

    // Left button goes forward, right button goes back
    private fun layoutRightToLeft(
        navigation: StatusHolder,
        nextLabel: String,
        previousLabel: String
    ) {
        val layout = parentViewRef.get() ?: return

        val leftButton = layout.findViewById<Button>(R.id.book_footer_left_button)
        // Mirrored order: for RIGHT_TO_LEFT with VOLUME, the left button shows the next-volume
        // label and calls onNextClick.
        leftButton.text = nextLabel
        leftButton.setOnClickListener { listenerRef?.get()?.onNextClick() }

        val rightButton = layout.findViewById<Button>(R.id.book_footer_right_button)
        rightButton.text = previousLabel
        rightButton.setOnClickListener { listenerRef?.get()?.onPreviousClick() }

        val settingsButton = layout.findViewById<ImageButton>(R.id.book_footer_setting)
        settingsButton.setOnClickListener { listenerRef?.get()?.onSettingClick() }

        setLeftButtonVisible(navigation.isSelected())
        setRightButtonVisible(navigation.isEnabled())
    }

    private fun setRightButtonVisible(isVisible: Boolean) {
        val layout = parentViewRef.get() ?: return

        val rightButton = layout.findViewById<Button>(R.id.book_footer_right_button)
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the font and
        // orientation buttons.
        val visibility = when(isVisible) {
            true -> View.VISIBLE
            false -> View.INVISIBLE
        }
        rightButton.visibility = visibility
    }

    private fun setLeftButtonVisible(isVisible: Boolean) {
        val layout = parentViewRef.get() ?: return

        val leftButton = layout.findViewById<Button>(R.id.book_footer_left_button)
        val visibility = when(isVisible) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
        leftButton.visibility = visibility
    }

    /**
     * Stores the reference as given, and null detaches the listener. Only a weak reference is
     * kept, so the caller must hold the listener itself.
     */
    fun setListener(listener: WeakReference<FooterListener>?) {
        listenerRef = listener
    }

    /**
     * True selects the vertical image and false the horizontal one; nothing happens if the button
     * is absent.
     */
    fun setOrientationImage(isVertical: Boolean) {
        MainThreadRunner.post {
            val layout = parentViewRef.get() ?: return@post
            val orientationButton = layout.findViewById<ImageButton?>(R.id.book_footer_orientation) ?: return@post
            when (isVertical) {
                true ->
                    orientationButton.setImageResource(R.drawable.book_footer_orientation_vertical_image)
                false ->
                    orientationButton.setImageResource(R.drawable.book_footer_orientation_horizon_image)
            }
        }
    }

    /**
     * Clears focusability on the footer base and all five buttons so none of them can take focus;
     * ids with no view are skipped.
     */
    fun disableFocus() {
        MainThreadRunner.post {
            val layout = parentViewRef.get() ?: return@post

            arrayOf(
                R.id.layout_footer,
                R.id.book_footer_orientation,
                R.id.book_footer_font,
                R.id.book_footer_left_button,
                R.id.book_footer_right_button,
                R.id.book_footer_setting,
            ).forEach {
                layout.findViewById<View?>(it)?.isFocusable = false
            }
        }
    }

    /**
     * A null navigation leaves the buttons untouched. Labels come from contentType and the side
     * order from the viewing direction, and this call also installs the navigation and settings
     * click handlers.
     */
    fun updateNavigationButtons(
        navigation: StatusHolder?,
        viewingDirection: PageLayoutCalculator,
        contentType: NavigationScope
    ) {
        MainThreadRunner.post {
            if (navigation == null) return@post
            val direction = viewingDirection.direction()
            val result = getNavigationLabels(contentType)
            val nextText = result.first
            val previousText = result.second

            when (direction) {
                // Vertical reading keeps the left-to-right order, as PageLayoutCalculator does when
                // the direction is unknown.
                PageDirection.LEFT_TO_RIGHT, PageDirection.TOP_TO_BOTTOM ->
                    layoutLeftToRight(navigation, nextText, previousText)
                PageDirection.RIGHT_TO_LEFT ->
                    layoutRightToLeft(navigation, nextText, previousText)
            }
        }
    }

    /**
     * Only toggles the enabled state. Visibility set by updateNavigationButtons is left as is, so
     * a hidden button stays hidden.
     */
    fun setNavigationEnabled(isEnabled: Boolean) {
        MainThreadRunner.post {
            val layout = parentViewRef.get() ?: return@post

            val leftButton = layout.findViewById<Button>(R.id.book_footer_left_button)
            leftButton.isEnabled = isEnabled
            val rightButton = layout.findViewById<Button>(R.id.book_footer_right_button)
            rightButton.isEnabled = isEnabled
        }
    }

    /**
     * The font button is shown only for REFLOW; FIX and WEBTOON remove it with GONE.
     */
    fun updateFontButtonVisibility(bookContentDataType: ContentType) {
        MainThreadRunner.post {
            val layout = parentViewRef.get() ?: return@post
            when (bookContentDataType) {
                ContentType.FIX, ContentType.WEBTOON ->
                    layout.findViewById<ImageButton?>(R.id.book_footer_font)?.visibility = View.GONE
                ContentType.REFLOW ->
                    layout.findViewById<ImageButton?>(R.id.book_footer_font)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The reverse of the font case: the orientation button is shown only for FIX and is removed
     * for REFLOW and WEBTOON.
     */
    fun updateOrientationButtonVisibility(bookContentDataType: ContentType) {
        MainThreadRunner.post {
            val layout = parentViewRef.get() ?: return@post
            when (bookContentDataType) {
                ContentType.FIX ->
                    layout.findViewById<ImageButton?>(R.id.book_footer_orientation)?.visibility = View.VISIBLE
                ContentType.REFLOW, ContentType.WEBTOON ->
                    layout.findViewById<ImageButton?>(R.id.book_footer_orientation)?.visibility = View.GONE
            }
        }
    }
}
