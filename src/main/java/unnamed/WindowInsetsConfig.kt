/*
 * Supplies fixed inset presets, each pairing the inset types to pad with the types to consume. The
 * standard and system-bars presets are one instance covering system bars plus display cutout. The
 * status-bars preset covers status bars plus cutout, and edge-to-edge uses an empty mask for both.
 */
package unnamed

import androidx.core.view.WindowInsetsCompat

data class WindowInsetsConfig internal constructor (
    val paddingTargetType: InsetsSettings,
    val consumeTargetType: InsetsSettings
) {
    companion object {
        /**
         * The type bit masks are combined with or, so one setting covers both the bars and any
         * display cutout.
         */
        val systemBarsType = InsetsSettings.create(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
        )

        val statusBarsType = InsetsSettings.create(
            WindowInsetsCompat.Type.statusBars()
                    or WindowInsetsCompat.Type.displayCutout()
        )

        private val systemBarsConfig = WindowInsetsConfig(
            paddingTargetType = systemBarsType,
            consumeTargetType = systemBarsType
        )

        private val statusBarsConfig = WindowInsetsConfig(
            paddingTargetType = statusBarsType,
            consumeTargetType = statusBarsType
        )

        /**
         * Nothing padded or consumed: the layout draws under the bars and handles the insets.
         */
        private val edgeToEdgeConfig = InsetsSettings.create(0).let {
            WindowInsetsConfig(paddingTargetType = it, consumeTargetType = it)
        }

        @JvmStatic
        fun standard() = systemBarsConfig

        @JvmStatic
        fun edgeToEdge() = edgeToEdgeConfig

        @JvmStatic
        fun getStatusBarsConfig() = statusBarsConfig

        @JvmStatic
        fun getSystemBarsConfig() = systemBarsConfig
    }
}
