package unnamed;

/**
 * How the viewer's text search matches.
 */
public class SearchOptions {
    public boolean matchCase;
    public boolean matchWidth;
    public boolean matchKana;
    public boolean matchDiacritics;
    public boolean matchPunctuation;
    public boolean matchWhitespace;
    /** When audio and video in the book pause. */
    public boolean audioPauseOnPageChange;
    public boolean audioPauseOnFileChange;
    public boolean audioPauseOnClose;
    public boolean videoPauseOnPageChange;
    public boolean videoPauseOnFileChange;
    public boolean videoPauseOnClose;
}
