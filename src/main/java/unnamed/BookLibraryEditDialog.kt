/*
 * Shows a bottom sheet with four stacked buttons; each button reports one choice to an
 * ActionListener and then closes the sheet. display stores the listener and shows the fragment
 * from a Runnable handed to MainThreadRunner.post. onCreateDialog builds the content and wires
 * each button to one listener method. onCancel reports a system cancel through the same
 * onCancelSelected callback that the last button uses.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.component.BaseBottomSheetDialogFragment

class BookLibraryEditDialog : BaseBottomSheetDialogFragment() {

    /**
     * Set only by display. While it is null, every button click does nothing and the sheet stays
     * open.
     */
    private var listener: ActionListener? = null

    interface ActionListener {
        fun markUnread()
        fun markRead()
        fun markArchived()
        fun onCancelSelected()
    }

    companion object {

        /**
         * Runs from the dialog's show listener and sets peekHeight to the layout's current height,
         * so the sheet opens showing the whole layout. BottomSheetBehavior.from throws if that
         * parent has no BottomSheetBehavior in its layout params.
         */
        private fun adjustPeekHeight(layout: View, dialog: DialogInterface) {
            // expand the bottom sheet to the full height of its layout
            if (layout.parent is View) {
                BottomSheetBehavior.from(layout.parent as View).peekHeight = layout.height
            }
        }
    }

    fun display(manager: FragmentManager, listener: ActionListener) {
        // The listener is assigned in the same runnable as show, so it is in place before the
        // dialog is created and can be clicked.
        MainThreadRunner.post(Runnable {
            this.listener = listener
            show(manager, null)
        })
    }

    /**
     * Runs for back-press or outside-touch cancels. The buttons call dismiss, which does not go
     * through onCancel, so the cancel button reports onCancelSelected only once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        this.listener?.onCancelSelected()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Without a context, the bare dialog is returned with no content.
        val context = context ?: return dialog
        val layout = inflateView(context, R.layout.bottom_sheet, null)
        // The layout is inflated with no parent, so layout.parent exists only after setContentView
        // attaches it. The transparency step and the peek-height step both depend on this order.
        dialog.setContentView(layout)

        // remove the background color of bottomSheet
        if (layout.parent is View) {
            val parent = layout.parent as View
            parent.setBackgroundColor(Color.TRANSPARENT)
        }

        dialog.setOnShowListener { dialog: DialogInterface -> adjustPeekHeight(layout, dialog) }

        // Buttons are appended in the order below, so on screen they read unread, read, archive,
        // cancel.
        val layoutForButton = layout.findViewById<LinearLayout>(R.id.linear_layout_for_button)

        (inflateView(context, R.layout.bottom_sheet_button, null) as Button).let {
            it.setText(R.string.book_library_edit_dialog_btn_unread)

            it.setOnClickListener { view ->
                listener?.let { li ->
                    li.markUnread()
                    dismiss()
                }
            }
            layoutForButton.addView(it)
        }

        (inflateView(context, R.layout.bottom_sheet_button, null) as Button).let {
            it.setText(R.string.book_library_edit_dialog_btn_read)
            it.setOnClickListener { view ->
                listener?.let { li ->
                    li.markRead()
                    dismiss()
                }
            }
            layoutForButton.addView(it)
        }

        (inflateView(context, R.layout.bottom_sheet_button, null) as Button).let {
            it.setText(R.string.book_library_edit_dialog_btn_archive)
            it.setOnClickListener { view ->
                listener?.let { li ->
                    li.markArchived()
                    dismiss()
                }
            }
            layoutForButton.addView(it)
        }

        (inflateView(context, R.layout.bottom_sheet_button, null) as Button).let {
            it.setText(R.string.book_library_edit_dialog_btn_cancel)
            it.setOnClickListener { _ ->
                listener?.let { li ->
                    li.onCancelSelected()
                    dismiss()
                }
            }
            layoutForButton.addView(it)
        }

        return dialog
    }
}
