/*
 * Shows a dialog with a title, a message and a list of string-resource items, and reports OK or
 * Cancel to a listener. newInstanceWithArgs stores every setting in the arguments bundle, and
 * createDialogBuilder reads them back through getters to inflate the view, fill both orientation
 * message views, bind the list and wire the buttons. OK runs confirmSelection, which reports the
 * checked row only in single-choice mode.
 */
package unnamed

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils

class ListDialogFragment : MessageDialog() {

    /**
     * Set while the builder is created; confirmSelection reads the checked row from it.
     */
    var listView: ListView? = null
    /**
     * Holds the inflated view until a button is pressed; onConfigurationChanged treats it as the
     * signal to re-lay out the message.
     */
    var dialogView: View? = null

    /** Handed back with the choice, so one listener can tell its dialogs apart. */
    private var requestCode = 0
    /** Told the choice; like the fields above it is not kept across recreation. */
    private var listener: ChoiceListener? = null

    fun setRequestCode(requestCode: Int) {
        this.requestCode = requestCode
    }

    fun setListener(listener: ChoiceListener?) {
        this.listener = listener
    }

    companion object {
        fun newInstance(@StringRes titleResId: Int,
                        @StringRes messageResId: Int,
                        @StringRes messageArgResIds: IntArray?,
                        itemResIds: Array<Int>,
                        choiceMode: Int,
                        defaultChoiceIndex: Int): ListDialogFragment {
            return newInstanceWithArgs(titleResId,
                    null,
                    messageResId,
                    messageArgResIds,
                    itemResIds,
                    choiceMode,
                    defaultChoiceIndex)
        }

        fun newInstanceWithArgs(@StringRes titleResId: Int,
                                @StringRes titleArgResIds: IntArray?,
                                @StringRes messageResId: Int,
                                @StringRes messageArgResIds: IntArray?,
                                itemResIds: Array<Int>,
                                choiceMode: Int,
                                defaultChoiceIndex: Int): ListDialogFragment {
            // Settings live only in the arguments bundle, which the getters below read back when
            // the dialog is built.
            val arguments = Bundle().apply {
                putInt("STATE_KEY_TITLE_RES_ID", titleResId)
                putInt("STATE_KEY_MESSAGE_RES_ID", messageResId)
                putIntArray("STATE_KEY_ITEM_RES_IDS", itemResIds.toIntArray())
                putInt("STATE_KEY_CHOICE_MODE", choiceMode)
                putInt("STATE_KEY_DEFAULT_CHOICE_INDEX", defaultChoiceIndex)
                putIntArray("STATE_KEY_TITLE_ARGS_RES_IDS", titleArgResIds)
                putIntArray("STATE_KEY_MESSAGE_ARGS_RES_IDS", messageArgResIds)
            }
            val dialog = ListDialogFragment()
            dialog.arguments = arguments
            return dialog
        }
    }

    /**
     * Falls back to CHOICE_MODE_NONE when there are no arguments or the key is missing.
     */
    private val choiceMode: Int
        get() = this.arguments?.getInt("STATE_KEY_CHOICE_MODE", ListView.CHOICE_MODE_NONE) ?: ListView.CHOICE_MODE_NONE
    /**
     * Only single-choice mode has a row layout; every other mode yields 0.
     */
    private val listItemLayout: Int
        @LayoutRes
        get() = when (this.choiceMode) {
            ListView.CHOICE_MODE_SINGLE -> R.layout.list_item_single_choice
            else -> 0
        }

    override fun createDialogBuilder(): AlertDialog.Builder {
        val builder = AlertDialog.Builder(this.context)

        // Without an attached activity the builder is returned bare, with no view, title, list or
        // buttons.
        val activity = this.activity ?: return builder

        val view = activity.inflateView(R.layout.dialog_select, null)
        this.dialogView = view
        builder.setView(view)

        // A title id of 0 means no title; with argument ids the title is formatted from their
        // resolved strings, otherwise the plain resource is used.
        if (this.titleResId != 0) {
            this.titleArgResIds?.let {
                if (builder.setTitle(this.getString(this.titleResId, *resolveStrings(it))) == null)
                    builder.setTitle(this.titleResId)
            } ?: builder.setTitle(this.titleResId)
        }

        if (this.messageResId != 0) {
            // Both orientation views get the same text, so a rotation only needs to switch
            // visibility.
            val portraitMessageView = view.findViewById<TextView>(R.id.message_for_portrait)!!
            val landscapeMessageView = view.findViewById<TextView>(R.id.message_for_landscape)!!
            this.messageArgResIds?.let {
                portraitMessageView.text = this.getString(this.messageResId, *resolveStrings(it))
                landscapeMessageView.text = this.getString(this.messageResId, *resolveStrings(it))
            } ?: run {
                portraitMessageView.setText(this.messageResId)
                landscapeMessageView.setText(this.messageResId)
            }
            this.setMessageLayout(view)
        }

        val itemResIds = this.itemResIds
        // Without a context the view, title and message are already set, but the list and buttons
        // are not.
        val context = this.context ?: return builder

        listView = view.findViewById(R.id.list)
        listView?.apply {
            @LayoutRes
            val layout = listItemLayout
            // Each item id is resolved to its string in order, so list positions match the stored
            // id array.
            val items: List<String> = ArrayList<String>(itemResIds.size).apply {
                itemResIds.forEach { add(this@ListDialogFragment.resources.getString(it)) }
            }
            val adapter = ArrayAdapter(context, layout, items)
            listView!!.adapter = adapter
        }

        listView?.choiceMode = this.choiceMode
        val defaultIndex = this.defaultChoiceIndex
        // Checks the stored default row, 0 unless given, so in single-choice mode pressing OK
        // without a tap reports that row.
        listView?.setItemChecked(defaultIndex, true)
        // Both buttons drop dialogView first, so later configuration changes skip the layout
        // update.
        builder.setPositiveButton(R.string.button_ok) { di, _ ->
            this.dialogView = null
            this.confirmSelection()
        }
        builder.setNegativeButton(R.string.button_cancel) { di, _ ->
            this.dialogView = null
            this.onNegativeButton()
        }
        return builder
    }

    val itemResIds: Array<Int>
        get() {
            val arguments: Bundle? = this.arguments
            if (arguments != null) {
                arguments.getIntArray("STATE_KEY_ITEM_RES_IDS")?.toTypedArray()?.let {
                    return it
                }
            }
            // Without arguments or a stored item array, a single id of 0 is returned.
            return arrayOf(0)
        }

    val defaultChoiceIndex: Int
        get() = this.arguments?.getInt("STATE_KEY_DEFAULT_CHOICE_INDEX", 0) ?: 0

    /**
     * Returns silently when there is no listener or list, the mode is not single-choice, or no row
     * is checked; a listener that does not implement SingleChoiceRadioButtonListener makes the
     * cast throw, and a null adapter item is reported as an empty string.
     */
    fun confirmSelection() {
        val listener = this.listener ?: return
        val view = this.listView ?: return
        if (this.choiceMode != ListView.CHOICE_MODE_SINGLE)
            return
        if (view.checkedItemPosition == ListView.INVALID_POSITION) {
            Log.v("item is not checked, nothing to do")
            return
        }
        val item = view.adapter.getItem(view.checkedItemPosition)
        (listener as SingleChoiceRadioButtonListener).onPositiveButton(requestCode, view.checkedItemPosition, item?.toString() ?: "")
    }


    /** Whoever hears this dialog's result. */
    interface ChoiceListener

    interface SingleChoiceRadioButtonListener : ChoiceListener {
        fun onPositiveButton(requestCode: Int, which: Int, value: String)
        fun onNegativeButton()
    }

    /**
     * Cancel is forwarded only in single-choice mode and only when a listener is set.
     */
    private fun onNegativeButton() {
        val listener = this.listener ?: return
        when (this.choiceMode) {
            ListView.CHOICE_MODE_SINGLE -> (listener as SingleChoiceRadioButtonListener).onNegativeButton()
            else -> {}
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Null before the view exists or once a button has been pressed, so nothing is re-laid out
        // then.
        if (this.dialogView == null)
            return
        setMessageLayout(this.dialogView!!)
    }

    fun setMessageLayout(view: View) {
        // Portrait shows the plain message view and hides the landscape scroll view; any other
        // window shape does the reverse.
        if (ContextUtils.isPortraitWindow(activity)) {
            view.findViewById<TextView>(R.id.message_for_portrait)!!.visibility = View.VISIBLE
            view.findViewById<ScrollView>(R.id.scroll_view_for_landscape)!!.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.message_for_portrait)!!.visibility = View.GONE
            view.findViewById<ScrollView>(R.id.scroll_view_for_landscape)!!.visibility = View.VISIBLE
        }
    }
}
