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
}
