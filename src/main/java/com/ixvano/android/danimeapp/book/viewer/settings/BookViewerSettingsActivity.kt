/*
 * Hosts the book viewer settings screen. It reads the content id, content type and ReaderSettings
 * from the launching intent and wraps the settings in a ViewerSettingsTracker. It adds a
 * BookViewerSettingsFragment carrying the same three values, unless a fragment with that tag
 * already exists. When the page operation changes, it sets a result code from the tracker, and on
 * destroy it asks the settings fragment to close any open page-operation dialog.
 */
package com.ixvano.android.danimeapp.book.viewer.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.log.Log
import unnamed.ContentType
import unnamed.ReaderSettings
import unnamed.ViewerSettingsTracker

class BookViewerSettingsActivity : BaseActivity(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    BookViewerSettingsFragment.OnPageOperationChangedListener {

    private var pageOperationPresenter: ViewerSettingsTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated activity finishes instead of restoring its screen.
        if (savedInstanceState != null) {
            super.finish()
            return
        }
        setLegacyContentView(R.layout.activity_book_viewer_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.book_viewer_settings_toolbar))

        // Any missing extra returns after the layout and toolbar are set, leaving no fragment and
        // no tracker.
        val contentId = intent?.getStringExtra("contentId")
            ?: run {
                Log.e("book viewer settings contentId not found in bundle!")
                return
            }

        val contentType = intent?.getSerializableExtra("contentDataType") as? ContentType
            ?: run {
                Log.e("book viewer settings contentDataType not found in bundle!")
                return
            }

        val pageOperation = intent?.getSerializableExtra("pageOperation") as? ReaderSettings
            ?: run {
                Log.e("book viewer settings pageOperation not found in bundle!")
                return
            }
        pageOperationPresenter = ViewerSettingsTracker(pageOperation)

        supportFragmentManager.let { f ->
            val tag = BookViewerSettingsFragment.getTag()
            // Adding only when no fragment has this tag keeps a single settings fragment in the
            // container.
            f.findFragmentByTag(tag) ?: run {
                val args = Bundle().apply {
                    putSerializable("contentId", contentId)
                    putSerializable("contentDataType", contentType)
                    putSerializable("pageOperation", pageOperation)
                }

                val fragment = BookViewerSettingsFragment().also {
                    it.arguments = args
                }

                f.beginTransaction()
                    .add(R.id.book_viewer_settings_content, fragment, tag)
                    .commit()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs a settings event with the content id on every resume, but only once the tracker
        // exists.
        intent?.getStringExtra("contentId")?.let {
            pageOperationPresenter?.logSettingsEvent("Viewer_setting", it)
        }
    }

    override fun onDestroy() {
        // Goes through the settings fragment so that a dialog left open in
        // BookPageOperationFragment is dismissed; nothing happens if the fragment is absent.
        supportFragmentManager.findFragmentByTag(BookViewerSettingsFragment.getTag()).let {
            if (it is BookViewerSettingsFragment) {
                it.dismissPageOperationOnUiThread()
            }
        }
        super.onDestroy()
    }

    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        // Returning true reports the request as handled, so the preference library starts no
        // fragment on its own.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
        }
        // Still passed to super after a home press has triggered back navigation.
        return super.onOptionsItemSelected(item)
    }

    override fun onPageOperationChanged() {
        pageOperationPresenter?.run {
            // The result is 10 when isPageOperationEnabled returns true and 20 otherwise; no
            // result is set while the tracker is null.
            if (isPageOperationEnabled()) {
                Log.v("book viewer settings book_page_operation is changed.")
                setResult(10)
            } else {
                Log.v("book viewer settings book_page_operation is NOT changed.")
                setResult(20)
            }
        }
    }

    companion object {
    }
}
