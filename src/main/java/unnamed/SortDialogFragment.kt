/*
 * Shows the labels of the sort orders passed to display and hands the SortState at the tapped
 * row's index to the callback, so the labels and sortMethods must stay in the same order.
 * Dismissal is reported too, including after a tap.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** The series list's sort choice (BookSeriesListFragment): one row a sort order. */
class SortDialogFragment : DialogFragment() {
    interface SortDialogCallback {
        fun onSortSelected(sortMethodState: SortState)
        fun onDismissed()
    }

    /**
     * Starts empty, so a dialog created without display, such as one the system recreates, shows
     * no rows.
     */
    private var sortMethods: List<SortState> = emptyList()
    private var callback: SortDialogCallback? = null

    fun display(fm: FragmentManager, sortMethods: List<SortState>, callback: SortDialogCallback) {
        this.sortMethods = sortMethods
        this.callback = callback
        show(fm, "SortDialogFragment")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = sortMethods.map { it.label() }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setItems(labels) { _, which -> callback?.onSortSelected(sortMethods[which]) }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.onDismissed()
    }
}
