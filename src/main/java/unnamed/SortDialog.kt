/*
 * Shows a two-row list dialog and forwards the tapped row to the listener given to showDialog: row
 * 0 means latest, any other row means oldest. The listener lives only in a field, so a fragment
 * the system recreates has none.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixvano.android.danimeapp.R

/** The volume screen's sort choice: newest or oldest first. VolumeListFragment shows it. */
class SortDialog : DialogFragment() {
    interface Listener {
        fun onDismissed()
        fun onLatestSelected()
        fun onOldestSelected()
    }

    private var listener: Listener? = null

    fun showDialog(manager: FragmentManager, listener: Listener) {
        this.listener = listener
        show(manager, "SortDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val items = arrayOf(getString(R.string.book_volume_order_latest), getString(R.string.book_volume_order_oldest))
        return AlertDialog.Builder(requireContext())
            .setItems(items) { _, which ->
                if (which == 0) listener?.onLatestSelected() else listener?.onOldestSelected()
            }
            .create()
    }

    /**
     * This also runs after a row tap closes the dialog, so onDismissed follows each selection.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }
}
