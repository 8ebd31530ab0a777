package unnamed

import androidx.fragment.app.Fragment

/**
 * The base of the series tab's children (BookSeriesFragment, SeriesListFragment).
 * BookSeriesListFragment holds its current child as a BaseTabFragment and calls these members on
 * it; each child overrides them. The defaults do nothing (the placeholder before a child is shown).
 */
open class BaseTabFragment : Fragment() {
    /** The library changed: open dialogs about the old data close. */
    open fun onDataChanged() {}

    /** The checked series, or null when there are none to act on. */
    open fun getItems(): List<BookSeries>? = null

    /** Edit mode's select-all: true checks every series, false clears them. */
    open fun onTabVisibilityChanged(isVisible: Boolean) {}

    /** Edit mode ended: checkboxes hide and pull-to-refresh works again. */
    open fun onTabShown() {}

    /** Edit mode began: checkboxes show and pull-to-refresh is off. */
    open fun onTabHidden() {}

    /** The sort changed: the list is read again. */
    open fun onRefreshRequested() {}
}
