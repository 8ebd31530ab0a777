package unnamed;

/**
 * The playback session state passed to CancellableDownload.onStateChanged (null when none).
 */
public interface SessionState {
}
