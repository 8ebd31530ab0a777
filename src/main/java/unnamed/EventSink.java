package unnamed;

/**
 * Implementers must provide all eight callbacks; none has a default body.
 */
public interface EventSink {
    void onTrackChanged(AppTheme theme);

    void onStop2();

    void onPause();

    void onResume2();

    void onMuteChanged(boolean muted);

    void onEnded();

    void onError(FontSizeStep step);

    void onProgress(LineSpacingMode mode);
}
