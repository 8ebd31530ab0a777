package unnamed

/**
 * The inset types ([androidx.core.view.WindowInsetsCompat.Type] mask) that a step of the insets
 * handling works on.
 */
data class InsetsSettings(val typeMask: Int) {
    companion object {
        @JvmStatic
        fun create(typeMask: Int) = InsetsSettings(typeMask)
    }
}
