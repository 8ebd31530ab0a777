/*
 * Top-level settings list for the book viewer. onCreateView reads the content id, content type and
 * ReaderSettings from its arguments and adds the preference screen once. It enables the
 * page-operation row only for FIX content and keeps a ContentPageRequest built from the three
 * values. Tapping the row replaces this fragment with BookPageOperationFragment on the back stack,
 * passing it that request. The fragment also relays the host's dismiss request to the
 * page-operation fragment and hides the list scrollbar when the list is shorter than the settings
 * parent.
 */
package com.ixvano.android.danimeapp.book.viewer.settings

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import unnamed.ContentPageRequest
import unnamed.ContentType
import unnamed.ReaderSettings

class BookViewerSettingsFragment : PreferenceFragmentCompat()
{

    /**
     * Implemented by the hosting activity; BookPageOperationFragment calls it only after
     * committing a changed page operation.
     */
    interface OnPageOperationChangedListener {
        fun onPageOperationChanged()
    }

    /**
     * Kept on the fragment instance, so it survives this view being rebuilt when the user returns
     * from the back stack.
     */
    private var settingsPresenter: ContentPageRequest? = null
    /**
     * Original scrollbar size, cached on the first updateScrollBar call; -1 means it has not been
     * read yet.
     */
    private var scrollBarSize = -1

    private fun onPreDraw() {
        updateScrollBar()
    }

    private val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Runs once per registration; returning false cancels the current drawing pass.
            listView.viewTreeObserver.removeOnPreDrawListener(this)
            this@BookViewerSettingsFragment.onPreDraw()
            return false
        }
    }

    fun dismissPageOperationOnUiThread() {
        activity?.runOnUiThread {
            dismissPageOperationFragment()
        }
    }

    /**
     * Finds the page-operation fragment by the tag used when it replaced this one; if it is absent
     * nothing happens, and the dialog dismissal is posted to the UI thread again.
     */
    private fun dismissPageOperationFragment() {
        parentFragmentManager
            .findFragmentByTag(BookPageOperationFragment.getTag()).let {
                if(it is BookPageOperationFragment) {
                    it.dismissDialogOnUiThread()
                }
            }
    }

    private fun setupPreferences(contentType: ContentType) {
        addPreferencesFromResource(R.xml.pref_book_viewer_settings)

        val preference = findPreference<Preference>("pref_book_page_operation") ?: run {
            Log.e("book viewer settings pref_book_page_operation not found!")
            return
        }
        // FIX content gets a clickable row; REFLOW and WEBTOON get a disabled row with the
        // no-color layout and no click handler.
        when (contentType) {
            ContentType.FIX -> {
                setupPageOperationPreference(preference, this::onPageOperationClicked)
            }
            ContentType.REFLOW, ContentType.WEBTOON -> {
                disablePageOperationPreference(preference)
            }
        }
    }

    private fun onPageOperationClicked(preference: Preference): Boolean {
        val fragment = BookPageOperationFragment().also {
            val args = Bundle()
            // settingsPresenter is read at click time; onCreateView assigns it right after
            // setupPreferences, so it is set by the time a click arrives.
            args.putSerializable("BookPageOperationPresenter", settingsPresenter)
            it.arguments = args
        }

        // Using replace with addToBackStack(null) lets back return to this list; the tag lets
        // dismissPageOperationFragment find the new fragment.
        parentFragmentManager
            .beginTransaction()
            .replace(R.id.book_viewer_settings_content, fragment, BookPageOperationFragment.getTag())
            .addToBackStack(null)
            .commit()

        return true
    }

    private fun disablePageOperationPreference(preference: Preference) {
        Log.v("book viewer settings preference:${preference.key} -> disabled.")
        preference.run {
            isEnabled = false
            layoutResource = R.layout.row_preference_section_book_no_color
        }
    }

    private fun setupPageOperationPreference(
        preference: Preference,
        listener: Preference.OnPreferenceClickListener)
    {
        Log.v("book viewer settings preference:${preference.key} -> enabled.")
        preference.let {
            it.isEnabled = true
            it.layoutResource = R.layout.row_preference_section_book
            it.isIconSpaceReserved = false
            it.onPreferenceClickListener = listener
        }
    }
    
    /**
     * Example: with a parent of 1200 px and a list of 900 px, the bar size becomes 0; a 1200 px
     * list restores the cached size. Nothing happens without an activity or the parent view.
     */
    private fun updateScrollBar() {
        val context = activity ?: return
        context.findViewById<ConstraintLayout>(R.id.book_viewer_settings_parent)?.let { parentView ->
            val parentViewHeight = parentView.height
            val listViewHeight = listView.height

            // Cached before the first change, so hiding (size 0) never overwrites the original
            // value.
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

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // empty.
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Any missing argument returns the view with no preferences, no request and no scrollbar
        // check.
        val contentId = arguments?.getString("contentId") ?: run {
            Log.e("book viewer settings contentId not found in arguments!")
            return view
        }

        val contentType = arguments?.getSerializable("contentDataType") as? ContentType ?: run {
            Log.e("book viewer settings contentDataType not found in arguments!")
            return view
        }

        val pageOperation = arguments?.getSerializable("pageOperation") as? ReaderSettings ?: run {
            Log.e("book viewer settings pageOperation not found in arguments!")
            return view
        }

        // If this fragment already has a preference screen, for example when its view is rebuilt
        // after returning from the back stack, setup, the request and the scrollbar listener are
        // all skipped.
        if (preferenceScreen != null) {
            return view
        }

        // pref_book_viewer_settings.xml -> book_page_operation
        setupPreferences(contentType)

        // Created after setupPreferences; the click handler only reads it later.
        settingsPresenter = ContentPageRequest(
            contentId,
            contentType,
            pageOperation
        )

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
        ContextUtils.showActionBarClose(
            requireActivity() as AppCompatActivity,
            getString(R.string.activity_book_viewer_settings)
        )
    }

    companion object {
        private val TAG: String = BookViewerSettingsFragment::class.java.simpleName
        /**
         * Used as the transaction tag in the activity and for the lookup in its onDestroy.
         */
        fun getTag() : String = TAG
    }
}
