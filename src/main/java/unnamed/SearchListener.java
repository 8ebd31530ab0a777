package unnamed;

import java.util.List;

/**
 * Told about the viewer's layout, reading position and text search as native code reports them.
 */
public interface SearchListener {
    void onReset();

    void onDirectionChanged();

    void onReadingPositionUpdated(int spreadOffset, List positions);

    void onSearchFinished();

    void onSearchMatchCountUpdated();

    void onSearchMatchFocusUpdated();

    void onSearchReachedToEnd();

    void onStatesUpdated();

    void onPageIdsChanged();
}
