package unnamed

/** The viewer's colour theme, stored by its value under the theme preference. */
enum class AppTheme(private val value: Int) {
    LIGHT_THEME(0),
    DARK_THEME(1);

    fun value(): Int = value

    companion object {
        fun fromValue(value: Int): AppTheme? = entries.firstOrNull { it.value == value }
    }
}
