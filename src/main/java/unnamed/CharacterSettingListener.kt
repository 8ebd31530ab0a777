package unnamed

/** Hears the choices made on the viewer's character setting panel. */
interface CharacterSettingListener {
    fun onThemeChanged(changeTheme: AppTheme)

    fun onSizeChanged(changeSize: FontSizeStep)

    fun onLineSpacingChanged(changeLineSpacing: LineSpacingMode)

    /** The panel asks to be closed. */
    fun onFontSettingHidden()
}
