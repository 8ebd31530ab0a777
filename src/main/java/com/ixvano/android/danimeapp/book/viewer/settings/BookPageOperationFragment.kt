/*
 * Shows two page-operation rows (horizontal and vertical) and, when one is tapped, opens a
 * single-choice dialog backed by that row's view model. onCreateView reads a ContentPageRequest
 * from the arguments and builds one presenter per row from it. It then adds the rows, whose click
 * handlers choose which presenter feeds the dialog. The OK handler compares the checked row with
 * the index captured when the dialog opened; only if they differ does it select, commit and notify
 * the hosting activity. The dialog field is shared with the dismiss methods so the host can close
 * an open dialog, and a one-shot pre-draw listener hides the list scrollbar when the list is
 * shorter than the settings parent.
 */
package com.ixvano.android.danimeapp.book.viewer.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import unnamed.ContentPageRequest
import unnamed.HorizontalOperationPresenter
import unnamed.PageOperationViewModel
import unnamed.VerticalOperationPresenter
import unnamed.inflateView

class BookPageOperationFragment : PreferenceFragmentCompat() {

    private var horizontalOperationPresenter: HorizontalOperationPresenter? = null
    private var verticalOperationPresenter: VerticalOperationPresenter? = null
    /**
     * Original scrollbar size of the list, cached on the first updateScrollBar call; -1 means it
     * has not been read yet.
     */
    private var scrollBarSize = -1

    /**
     * Last dialog created by showPageOperationDialog; it blocks a second dialog, has its OK button
     * disabled on confirm, and is dismissed on the host's request.
     */
    private var dialog: AlertDialog? = null

    private fun onPreDraw() {
        updateScrollBar()
    }

    private val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removing itself first makes each registration run updateScrollBar only once;
            // returning false cancels the current drawing pass.
            listView.viewTreeObserver.removeOnPreDrawListener(this)
            this@BookPageOperationFragment.onPreDraw()
            return false
        }
    }

    /**
     * Posts the dismissal to the UI thread; if the fragment has no activity, nothing is posted and
     * an open dialog stays up.
     */
    fun dismissDialogOnUiThread() {
        activity?.runOnUiThread {
            dismissDialog()
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // empty.
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Without the request the view is returned with no preferences, and both presenters stay
        // null.
        val presenter = arguments?.getSerializable("BookPageOperationPresenter") as? ContentPageRequest
            ?: run {
                Log.e("book viewer settings presenter not found in arguments!")
                return view
            }

        // Both presenters are built from the same request, one for each preference row.
        HorizontalOperationPresenter(
            requireActivity(),
            presenter
        ).also {
            horizontalOperationPresenter = it
        }

        VerticalOperationPresenter(
            requireActivity(),
            presenter
        ).also {
            verticalOperationPresenter = it
        }

        setupPreferences()

        // Scrollbar visibility is decided after layout, just before the list is next drawn.
        listView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change alters the heights, so the scrollbar check is scheduled again for
        // the next draw.
        listView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onStart() {
        super.onStart()
        ContextUtils.showActionBarArrow(
            requireActivity() as AppCompatActivity,
            getString(R.string.pref_book_page_operation_title)
        )
    }

    private fun setupPreferences() {
        addPreferencesFromResource(R.xml.pref_book_page_operation)
        
        // A missing horizontal row returns before the vertical row is configured as well.
        val horizontalPreference = findPreference<Preference>("pref_book_page_operation_horizontal") ?: run {
            Log.e("book viewer settings pref_book_page_operation_horizontal not found!")
            return
        }
        setupPreference(horizontalPreference, this::onHorizontalClick)
        
        val verticalPreference = findPreference<Preference>("pref_book_page_operation_vertical") ?: run {
            Log.e("book viewer settings pref_book_page_operation_vertical not found!")
            return
        }
        setupPreference(verticalPreference, this::onVerticalClick)
    }

    /**
     * Enables the row, applies the book section layout, removes the icon indent and attaches the
     * click handler.
     */
    private fun setupPreference(
        preference: Preference,
        listener: Preference.OnPreferenceClickListener) {
        Log.v("book viewer settings preference:${preference.key} -> enabled.")
        preference.let {
            it.isEnabled = true
            it.layoutResource = R.layout.row_preference_section_book
            it.isIconSpaceReserved = false
            it.onPreferenceClickListener = listener
        }
    }

    private fun onHorizontalClick(preference: Preference): Boolean {
        showPageOperationDialog(horizontalOperationPresenter)
        // Returning true marks the click as handled.
        return true
    }

    private fun onVerticalClick(preference: Preference): Boolean {
        showPageOperationDialog(verticalOperationPresenter)
        return true
    }

    private fun showPageOperationDialog(viewModel: PageOperationViewModel?) {
        viewModel ?: run {
            Log.v("book viewer settings viewModel is null.")
            return
        }

        // A tap while a dialog is still showing does nothing.
        if (isShowingDialog()) {
            Log.v("book viewer settings dialog already showing.")
            return
        }

        val context = requireActivity()
        val view = context.inflateView(R.layout.book_viewer_page_operation_modal, null)

        val titleText = context.getString(viewModel.titleRes)
        val modalList = view.findViewById<ListView>(R.id.book_page_operation_modal_list)
        val customAdapter = ArrayAdapter(context, R.layout.list_item_single_choice, viewModel.items)
        modalList.adapter = customAdapter
        modalList.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // Captured before the dialog is shown and passed to the OK handler as previousIndex; for
        // example, selectedIndex 1 checks the second row.
        val currentIndex = viewModel.selectedIndex
        modalList.setItemChecked(currentIndex, true)

        val alertDialog = DialogBuilder(context)
            .setTitle(titleText)
            .setView(view)
            .setPositiveButton(R.string.button_ok) { dialogInterface: DialogInterface, which: Int ->
                onDialogPositiveClick(modalList, currentIndex, viewModel, context, dialogInterface, which)
            }.setNegativeButton(R.string.button_cancel, null)
            .create()
        // Stored before showing so that isShowingDialog, disablePositiveButton and dismissDialog
        // can reach it.
        this.dialog = alertDialog

        DialogWrapper(alertDialog).showDialogOn(context)
    }

    private fun onDialogPositiveClick(
        modalList : ListView,
        previousIndex : Int,
        viewModel : PageOperationViewModel,
        activity: FragmentActivity,
        dialogInterface: DialogInterface,
        which: Int) {
        // OK is disabled while the dialog is still showing, before the choice is processed.
        disablePositiveButton()

        // Example: the dialog opened at 0 and the user checks 2, so select(2) and commit() run and
        // the activity is notified; checking 0 again changes nothing.
        val currentIndex = modalList.checkedItemPosition
        if (currentIndex == previousIndex) {
            Log.v("book viewer settings page_operation Not change. nothing to do")
        } else {
            Log.v("book viewer settings page_operation changed. previous:$previousIndex current:$currentIndex") 
            viewModel.select(currentIndex)
            viewModel.commit()
            // Only an activity that implements the listener hears about the change; the commit has
            // already happened either way.
            if (activity is BookViewerSettingsFragment.OnPageOperationChangedListener) {
                activity.onPageOperationChanged()
            }
        }
    }

    private fun disablePositiveButton() {
        dialog?.run {
            if (isShowingDialog()) {
                getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
            }
        }
    }

    /**
     * True only when a dialog exists and is currently showing.
     */
    private fun isShowingDialog(): Boolean {
        return dialog?.run {
            isShowing
        } ?: false
    }

    /**
     * Example: with a parent of 1200 px and a list of 900 px, the bar is hidden by setting its
     * size to 0; a 1200 px list restores the cached size. Nothing happens if the parent view is
     * not found.
     */
    private fun updateScrollBar() {
        val context = activity ?: return
        context.findViewById<ConstraintLayout>(R.id.book_viewer_settings_parent)?.let { parentView ->
            val parentViewHeight = parentView.height
            val listViewHeight = listView.height

            // Read before any change, so the cache holds the original size and never the 0 set
            // when hiding.
            if (scrollBarSize < 0) {
                scrollBarSize = listView.scrollBarSize
            }

            if (listViewHeight < parentViewHeight) {
                Log.v("book viewer settings hide scrollBar. parentViewHeight:$parentViewHeight listViewHeight:$listViewHeight")
                listView.scrollBarSize = 0
            } else {
                Log.v("book viewer settings show scrollBar. parentViewHeight:$parentViewHeight listViewHeight:$listViewHeight")
                listView.scrollBarSize = scrollBarSize
            }

        }
    }

    companion object {
        private val TAG: String = BookPageOperationFragment::class.java.simpleName
        /**
         * Used as the fragment transaction tag and for lookups from BookViewerSettingsFragment.
         */
        fun getTag() : String = TAG
    }

}
