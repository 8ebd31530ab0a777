/*
 * Drives a settings panel for font size, line spacing and theme that lives inside a host view it
 * does not own. The constructor wires click handlers, posts a position update, marks the stored
 * line spacing and theme, and fills the font-size label, in that order. Each button goes through a
 * companion handler to a private select method. That method ignores the click while
 * bookContentsAnalyzeState reports analysing; otherwise it updates its selection frames and
 * forwards the choice to a CharacterSettingListener. The host view and the listener are both held
 * weakly, so once either is collected the steps that need it return silently.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

class CharacterSettingPanel (
    parentView: View,
    initiallyVisible: Boolean,
    private val compact: Boolean,
    private val bookFontSize: FontSizeSetting,
    private val bookLineSpacing: LineSpacingSettings,
    private val bookTheme: ThemeManager,
    private val bookContentsAnalyzeState: AnalyzeState,
) {
    /**
     * Held weakly so the panel does not keep the host view alive. Every lookup starts by resolving
     * it and stops if it is gone.
     */
    private val parentViewRef: WeakReference<View> = WeakReference(parentView)
    /**
     * Written by applyVisibility. It only chooses where the panel is placed and never changes any
     * view's visibility.
     */
    private var visible: Boolean = initiallyVisible

    /**
     * Resolved on every callback, so the caller must keep its own strong reference or callbacks
     * stop arriving.
     */
    private var listenerRef: WeakReference<CharacterSettingListener>? = null

    /**
     * Bottom margins in dp, converted with the display density and truncated. At density 2.625,
     * 110 dp gives 288.75, stored as 288 px, and 84 dp gives 220.5, stored as 220 px.
     */
    private val bottomMarginDp = 110
    private val compactBottomMarginDp = 84

    init {
        bindClickListeners()
        applyVisibilityAsync(this.visible)
        syncSelectionFrames()
        initFontSizeLabel()
    }

    companion object {
        /**
         * Visible means the panel is anchored according to compact mode by updatePanelPosition.
         * Not visible means it is pinned to the bottom with the 110 dp margin.
         */
        private fun applyVisibility(panel: CharacterSettingPanel, visible: Boolean) {
            panel.visible = visible

            if (visible) {
                panel.updatePanelPosition(panel.compact)
            } else {
                panel.placePanelAtBottom()
            }
        }

        /**
         * Registering any click listener makes the panel clickable, so a tap on its background is
         * taken here instead of passing to an enclosing view such as the dismiss area bound in
         * bindClickListeners.
         */
        private fun onPanelConsumeClick(view: View) {
            // consume clicked event
        }

        private fun onFontIncreaseClick(panel: CharacterSettingPanel, view: View) {
            panel.selectIncreaseFontSize()
        }

        private fun onFontBasicClick(panel: CharacterSettingPanel, view: View) {
            panel.selectBasicFontSize()
        }

        private fun onFontDecreaseClick(panel: CharacterSettingPanel, view: View) {
            panel.selectDecreaseFontSize()
        }

        private fun onLineSpacingIncreaseClick(panel: CharacterSettingPanel, view: View) {
            panel.selectIncreaseLineSpacing()
        }

        private fun onLineSpacingBasicClick(panel: CharacterSettingPanel, view: View) {
            panel.selectBasicLineSpacing()
        }

        private fun onLineSpacingDecreaseClick(panel: CharacterSettingPanel, view: View) {
            panel.selectDecreaseLineSpacing()
        }

        private fun onLightThemeClick(panel: CharacterSettingPanel, view: View) {
            panel.selectLightTheme()
        }

        private fun onDarkThemeClick(panel: CharacterSettingPanel, view: View) {
            panel.selectDarkTheme()
        }

        private fun onPanelDismissClick(panel: CharacterSettingPanel, view: View) {
            panel.requestDismiss()
        }
    }

    /**
     * Replaces any earlier listener. With null, no callbacks fire, but clicks still update the
     * selection frames and the font label.
     */
    fun setListener(listenerRef: WeakReference<CharacterSettingListener>?) {
        this.listenerRef = listenerRef
    }

    /**
     * Both branches cast the panel's layoutParams to ConstraintLayout.LayoutParams, so the panel
     * must sit directly in a ConstraintLayout or the cast throws. Non-compact constrains the top
     * and bottom to the parent with a zero bottom margin, which centres the panel under the
     * default bias. Compact drops the top constraint and pins the panel to the bottom with the 84
     * dp margin.
     */
    private fun updatePanelPosition(compact: Boolean) {
        val view = parentViewRef.get() ?: return
        val panel = view.findViewById<ViewGroup>(R.id.character_setting_dialog_parent)
        if (!compact) {
            val panelLayoutParams = panel.layoutParams as ConstraintLayout.LayoutParams
            panelLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            panelLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            panelLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            panelLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            val panelMarginLayoutParams = panel.layoutParams as ViewGroup.MarginLayoutParams
            panelMarginLayoutParams.setMargins(
                panelMarginLayoutParams.marginStart,
                panelMarginLayoutParams.topMargin,
                panelMarginLayoutParams.marginEnd,
                0
            )
            panel.layoutParams = panelMarginLayoutParams
        } else {
            val panelLayoutParams = panel.layoutParams as ConstraintLayout.LayoutParams
            panelLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            panelLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            panelLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            panelLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            val panelMarginLayoutParams = panel.layoutParams as ViewGroup.MarginLayoutParams
            // With no application instance the method returns here, after the constraints were
            // edited on the params object but before they are reassigned.
            val density = MyApplication.getInstance()?.resources?.displayMetrics?.density ?: return
            val bottomMarginPx = (this.compactBottomMarginDp * density).toInt()
            panelMarginLayoutParams.setMargins(
                panelMarginLayoutParams.marginStart,
                panelMarginLayoutParams.topMargin,
                panelMarginLayoutParams.marginEnd,
                bottomMarginPx
            )
            panel.layoutParams = panelMarginLayoutParams
        }
    }

    /**
     * Same anchoring as the compact branch of updatePanelPosition, but with the larger 110 dp
     * bottom margin.
     */
    private fun placePanelAtBottom() {
        val view = parentViewRef.get() ?: return

        val panel = view.findViewById<ViewGroup>(R.id.character_setting_dialog_parent)
        val panelLayoutParams = panel.layoutParams as ConstraintLayout.LayoutParams
        panelLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
        panelLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        panelLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        panelLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        val panelMarginLayoutParams = panel.layoutParams as ViewGroup.MarginLayoutParams
        val density = MyApplication.getInstance()?.resources?.displayMetrics?.density ?: return
        val bottomMarginPx = (this.bottomMarginDp * density).toInt()
        panelMarginLayoutParams.setMargins(
            panelMarginLayoutParams.marginStart,
            panelMarginLayoutParams.topMargin,
            panelMarginLayoutParams.marginEnd,
            bottomMarginPx,
        )
        panel.layoutParams = panelMarginLayoutParams
    }

    /**
     * Only notifies the listener; whether the panel actually hides is left to it.
     */
    private fun requestDismiss() {
        val listener = listenerRef?.get()
        listener?.onFontSettingHidden()
    }

    private fun selectDarkTheme() {
        // While content is being analysed, every selection is ignored outright: no frame changes
        // and no callback fires.
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }

        val view = parentViewRef.get() ?: return

        view.findViewById<View>(R.id.theme_light_btn_selected_frame).visibility = View.GONE
        view.findViewById<View>(R.id.theme_dark_btn_selected_frame).visibility = View.VISIBLE
        this.listenerRef?.get()?.onThemeChanged(AppTheme.DARK_THEME)
    }

    private fun selectBasicFontSize() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }

        // The panel never writes bookFontSize itself. The label shows what bookFontSize reports
        // after the listener returns, so it reflects the new size only if the listener applies it
        // before returning.
        this.listenerRef?.get()?.onSizeChanged(FontSizeStep.BASIC)
        refreshFontSizeLabel()
    }

    private fun selectDecreaseFontSize() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }

        this.listenerRef?.get()?.onSizeChanged(FontSizeStep.DECREASE)
        refreshFontSizeLabel()
    }

    private fun selectIncreaseFontSize() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }

        this.listenerRef?.get()?.onSizeChanged(FontSizeStep.INCREASE)
        refreshFontSizeLabel()
    }

    private fun selectLightTheme() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }
        val view = parentViewRef.get() ?: return

        view.findViewById<View>(R.id.theme_light_btn_selected_frame).visibility = View.VISIBLE
        view.findViewById<View>(R.id.theme_dark_btn_selected_frame).visibility = View.GONE
        this.listenerRef?.get()?.onThemeChanged(AppTheme.LIGHT_THEME)
    }

    private fun selectBasicLineSpacing() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }
        val view = parentViewRef.get() ?: return
        // All three frames are set every time, so only the chosen one stays visible whatever
        // syncSelectionFrames left shown.
        view.findViewById<View>(R.id.line_spacing_decrease_btn_selected_frame).visibility = View.GONE
        view.findViewById<View>(R.id.line_spacing_basic_btn_selected_frame).visibility = View.VISIBLE
        view.findViewById<View>(R.id.line_spacing_increase_btn_selected_frame).visibility = View.GONE

        // Frames are updated before the callback and even when the listener is gone, so the marked
        // mode can differ from the one applied.
        this.listenerRef?.get()?.onLineSpacingChanged(LineSpacingMode.BASIC)
    }

    private fun selectDecreaseLineSpacing() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }
        val view = parentViewRef.get() ?: return
        view.findViewById<View>(R.id.line_spacing_decrease_btn_selected_frame).visibility = View.VISIBLE
        view.findViewById<View>(R.id.line_spacing_basic_btn_selected_frame).visibility = View.GONE
        view.findViewById<View>(R.id.line_spacing_increase_btn_selected_frame).visibility = View.GONE

        this.listenerRef?.get()?.onLineSpacingChanged(LineSpacingMode.DECREASE)
    }

    private fun selectIncreaseLineSpacing() {
        if (bookContentsAnalyzeState.isAnalyzing()) {
            return
        }
        val view = parentViewRef.get() ?: return
        view.findViewById<View>(R.id.line_spacing_decrease_btn_selected_frame).visibility = View.GONE
        view.findViewById<View>(R.id.line_spacing_basic_btn_selected_frame).visibility = View.GONE
        view.findViewById<View>(R.id.line_spacing_increase_btn_selected_frame).visibility = View.VISIBLE

        this.listenerRef?.get()?.onLineSpacingChanged(LineSpacingMode.INCREASE)
    }


    /**
     * The change to the visible state and the layout happens inside the posted runnable, not in
     * this call.
     */
    fun applyVisibilityAsync(visible: Boolean) {
        MainThreadRunner.post(Runnable { applyVisibility(this, visible) })
    }

    private fun bindClickListeners() {
        val view = parentViewRef.get() ?: return

        view.findViewById<ViewGroup>(R.id.character_setting_dialog_parent)
            .setOnClickListener { v -> onPanelConsumeClick(v) }
        view.findViewById<Button>(R.id.character_size_increase_btn)
            .setOnClickListener { v -> onFontIncreaseClick(this, v) }
        view.findViewById<Button>(R.id.character_size_basic_btn)
            .setOnClickListener { v -> onFontBasicClick(this, v) }
        view.findViewById<Button>(R.id.character_size_decrease_btn)
            .setOnClickListener { v -> onFontDecreaseClick(this, v) }
        view.findViewById<Button>(R.id.line_spacing_increase_btn)
            .setOnClickListener { v -> onLineSpacingIncreaseClick(this, v) }
        view.findViewById<Button>(R.id.line_spacing_basic_btn)
            .setOnClickListener { v -> onLineSpacingBasicClick(this, v) }
        view.findViewById<Button>(R.id.line_spacing_decrease_btn)
            .setOnClickListener { v -> onLineSpacingDecreaseClick(this, v) }
        view.findViewById<Button>(R.id.theme_light_btn)
            .setOnClickListener { v -> onLightThemeClick(this, v) }
        view.findViewById<Button>(R.id.theme_dark_btn)
            .setOnClickListener { v -> onDarkThemeClick(this, v) }
        view.findViewById<ViewGroup>(R.id.layout_character_setting_dialog)
            .setOnClickListener { v -> onPanelDismissClick(this, v) }
    }

    /**
     * Used after clicks and formats the value as a number followed by a percent sign, so 120
     * becomes 120%.
     */
    private fun refreshFontSizeLabel() {
        val view = parentViewRef.get() ?: return
        val fontSizePercentage = bookFontSize.percentage()
        val label = view.findViewById<TextView>(R.id.character_size_label)
        label.text = "${fontSizePercentage}%"
    }

    /**
     * At start-up the value comes from bookFontSize.current().percentage(), not from the
     * bookFontSize.percentage() used after clicks.
     */
    private fun initFontSizeLabel() {
        val view = parentViewRef.get() ?: return
        val fontSize = bookFontSize.current()
        val label = view.findViewById<TextView>(R.id.character_size_label)
        label.text = "${fontSize.percentage()}%"
    }

    /**
     * Marks the stored choices once, at construction. WIDE shows the increase frame, NOT_SET the
     * basic frame and NARROW the decrease frame, and the theme frame follows getTheme. Frames are
     * only shown here, never hidden, so the others keep the visibility the layout gave them.
     */
    private fun syncSelectionFrames() {
        val view = parentViewRef.get() ?: return
        val increaseLineSpacingFrame = view.findViewById<View>(R.id.line_spacing_increase_btn_selected_frame)
        val basicLineSpacingFrame = view.findViewById<View>(R.id.line_spacing_basic_btn_selected_frame)
        val decreaseLineSpacingFrame = view.findViewById<View>(R.id.line_spacing_decrease_btn_selected_frame)
        val lineSpacingMode = bookLineSpacing.loadLineSpacing()
        when (lineSpacingMode) {
            LineSpacing.WIDE -> increaseLineSpacingFrame.visibility = View.VISIBLE
            LineSpacing.NOT_SET -> basicLineSpacingFrame.visibility = View.VISIBLE
            LineSpacing.NARROW -> decreaseLineSpacingFrame.visibility = View.VISIBLE
        }

        val lightThemeFrame = view.findViewById<View>(R.id.theme_light_btn_selected_frame)
        val darkThemeFrame = view.findViewById<View>(R.id.theme_dark_btn_selected_frame)
        when (bookTheme.getTheme()) {
            AppTheme.LIGHT_THEME -> lightThemeFrame.visibility = View.VISIBLE
            AppTheme.DARK_THEME -> darkThemeFrame.visibility = View.VISIBLE
        }
    }
}
