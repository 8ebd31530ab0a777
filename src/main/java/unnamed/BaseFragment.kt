package unnamed

import androidx.fragment.app.Fragment

/**
 * The base of the volume screen's children (BookVolumeFragment, BookVolumeListFragment).
 * VolumeListFragment holds its current child as a BaseFragment and calls these members on it;
 * each child overrides them. The defaults do nothing (the placeholder before a child is shown).
 */
open class BaseFragment : Fragment() {
    open fun onRefreshEnabled() {}

    open fun onRefreshDisabled() {}

    open fun getSelectedItems(): List<ContentInfo2>? = null

    open fun setSelectAll(enabled: Boolean) {}

    open fun onRestoreScroll() {}

    open fun onAdapterRefresh() {}

    open fun onDismissRequested() {}
}
