/*
 * Callbacks through which playback reports metadata text, track and quality changes, progress,
 * buffering, errors and completion. Document viewing uses the same interface for loading, title
 * and URL changes, flags, page turns with reading direction, and messages or notices.
 */
package unnamed;

import java.util.List;

public interface PlayerEvents {
    void onTitle(String text);
    void onArtist(String text);
    void onAlbum(String text);
    void onGenre(String text);
    void onTrackChanged(String trackId, SelectionState selection, List subtitles, HighlightType highlightType);
    void onProgress(int progressMs, boolean isPlaying);
    void onQualityChanged(ItemKey item, boolean isHd);
    void onError(int code, String message);

    void onBuffering(int percentage, boolean isBuffering);
    void onFinished();

    void onDocumentLoaded();
    void onTitleChanged(String title);
    void onTitleUpdated(String title);
    void onUrlChanged(String url);
    void onFlagChanged(int index, boolean loaded);
    void onPageChanged(int index, boolean rightToLeft);
    void onMessage(int id, String message);
    void onNotice(String notice);
}
