package com.ixvano.android.danimeapp.activity

import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import unnamed.InsetsApplier
import unnamed.PaddingInsetsApplier
import unnamed.WindowInsetsConfig
import unnamed.WindowInsetsInstaller

/**
 * Base of the app's screens. The content view is laid out as before edge-to-edge: the window
 * insets of [defineWindowInsetsConfig] become padding of the content.
 */
open class BaseActivity : AppCompatActivity() {

    private var statusBarsOnly = false

    /**
     * Sets the layout as content and installs the insets listener on it.
     *
     * @param statusBarsOnly true to pad for the status bar and cutout only, leaving the navigation
     * bar to the layout
     */
    @JvmOverloads
    fun setLegacyContentView(@LayoutRes layoutResID: Int, statusBarsOnly: Boolean = false) {
        setContentView(layoutResID)
        this.statusBarsOnly = statusBarsOnly
        WindowInsetsInstaller().installInsetsListener(
            activity = this,
            view = findViewById<View>(android.R.id.content)!!,
            configProvider = { defineWindowInsetsConfig() },
            insetsListener = createInsetsListener()
        )
    }

    /**
     * The listener that applies the insets to the content; subclasses wrap it.
     */
    open fun createInsetsListener(): InsetsApplier = PaddingInsetsApplier(defineWindowInsetsConfig())

    /**
     * The insets config, asked again on every dispatch.
     */
    open fun defineWindowInsetsConfig(): WindowInsetsConfig =
        if (statusBarsOnly) WindowInsetsConfig.getStatusBarsConfig() else WindowInsetsConfig.standard()
}
