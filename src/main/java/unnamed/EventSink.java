package unnamed;

/**
 * The viewer screen as its menu (BookViewPresenter) and page slider reach it. Implementers must
 * provide all eight callbacks; none has a default body.
 */
public interface EventSink {
    void onThemeChanged(AppTheme theme);

    /** The page slider's back-jump button: return to the page shown before the last jump. */
    void onBackJumpTapped();

    void sendMenuCloseEvent();

    void onViewerMenuShown();

    /** Opens the previous volume (true) or the next one (false). */
    void openAdjacentVolume(boolean previous);

    void openViewerSettings();

    void onFontSizeChanged(FontSizeStep step);

    void onLineSpacingChanged(LineSpacingMode mode);
}
