/*
 * Preference screen that lets the user pick a mobile and a Wi-Fi quality for either streaming or
 * download, chosen by a fragment argument that defaults to streaming. onCreateView inflates the
 * preference XML, binds the matching shared setting from QualitySettingMenuItem, then wires click
 * listeners and summaries. Clicking a row opens a single-choice list dialog whose request code
 * records the network type. onPositiveButton maps the picked position back through the same
 * available-quality list, saves it if it changed, refreshes the summary and logs an analytics
 * event.
 */
package com.ixvano.android.danimeapp.presentation.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.util.ContextUtils

import unnamed.ListDialogFragment

class QualitySettingsFragment : PreferenceFragmentCompat(), ListDialogFragment.SingleChoiceRadioButtonListener {
    /**
     * Assigned in onCreateView before initializePreferences runs; while it is null,
     * onPositiveButton finds no setting and ignores the choice.
     */
    private var mQualitySettings: QualitySettingByNetworkType? = null

    /**
     * Read on every access; missing arguments or a missing key both yield true, so streaming is
     * the default.
     */
    private val isStreaming: Boolean
        get() {
            return arguments?.let {
                it.getBoolean( STATE_KEY_IS_STREAMING, true)
            } ?: true
        }

    private val streamingOrDownload: String
        get() = getString(streamingOrDownloadResId)

    /**
     * Used both for the summary text and as a format argument passed to the dialog.
     */
    private val streamingOrDownloadResId: Int
        get() {
            return if(isStreaming) R.string.streaming else R.string.download
        }


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (preferenceScreen == null) { // addPreferencesFromResource呼び出し回数をできるだけ抑える
            addPreferencesFromResource(R.xml.pref_quality)
        }

        mQualitySettings = if(isStreaming) {
            QualitySettingMenuItem.streaming
        } else {
            QualitySettingMenuItem.download
        }
        initializePreferences()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initializePreferences() {
        mQualitySettings?.let { qualitySettingByNetworkType ->
            findPreference<Preference>(KEY_SETTING_QUALITY_CONNECTING_MOBILE)?.setOnPreferenceClickListener {
                // Loads at click time so the dialog preselects the currently stored choice, not
                // the one present when the view was built.
                showSettingsDialog(true, qualitySettingByNetworkType.mobile.load())
                true
            }
            findPreference<Preference>(KEY_SETTING_QUALITY_CONNECTING_WIFI)?.setOnPreferenceClickListener {
                showSettingsDialog(false, qualitySettingByNetworkType.wifi.load())
                true
            }

            // toString on the definition supplies the localized quality label.
            setSummary(qualitySettingByNetworkType.mobile.load().toString(), true)
            setSummary(qualitySettingByNetworkType.wifi.load().toString(), false)
        }
    }

    private fun setSummary(summary: String, isMobile: Boolean) {
        val summaryResId: Int
        val preference: Preference?

        if (isMobile) {
            summaryResId = R.string.pref_summary_setting_quality_connecting_mobile
            preference =
                findPreference<Preference?>(KEY_SETTING_QUALITY_CONNECTING_MOBILE)
        } else {
            summaryResId = R.string.pref_summary_setting_quality_connecting_wifi
            preference =
                findPreference<Preference?>(KEY_SETTING_QUALITY_CONNECTING_WIFI)
        }
        // The format string receives the streaming/download label first and the quality label
        // second.
        preference?.setSummary(getString(summaryResId, streamingOrDownload, summary))
    }

    private fun showSettingsDialog(isMobile: Boolean, definition: QualitySettingDefinition) {
        val messageResId: Int
        val requestCode: Int
        if (isMobile) {
            messageResId = R.string.pref_dialog_message_setting_quality_connecting_mobile
            requestCode = DIALOG_REQUEST_CODE_MOBILE
        } else {
            messageResId = R.string.pref_dialog_message_setting_quality_connecting_wifi
            requestCode = DIALOG_REQUEST_CODE_WIFI
        }
        // onPositiveButton indexes this same list, so dialog positions must line up with it.
        val availableQualities = QualitySetting.getAvailableQualities()
        val dialog = ListDialogFragment.newInstance(
            R.string.quality,
            messageResId,
            intArrayOf(streamingOrDownloadResId),
            availableQualities.map { it.resId }.toTypedArray(),
            1,
            availableQualities.indexOf(definition)
        )
        dialog.setRequestCode(requestCode)
        // The fragment receives the button callbacks itself, and the request code tells mobile
        // from Wi-Fi.
        dialog.setListener(this)
        dialog.show(parentFragmentManager, TAG_SETTING_QUALITY)
    }

    override fun onStart() {
        super.onStart()

        // An empty title is used when no title argument was given.
        val title = arguments?.getString(STATE_KEY_TITLE) ?: ""
        ContextUtils.showActionBarArrow(requireActivity() as AppCompatActivity, title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new LinearLayoutManager is vertical by default, so this draws dividers between the
        // stacked rows.
        listView.addItemDecoration(
            DividerItemDecoration(
                listView.context,
                LinearLayoutManager(activity).orientation
            )
        )

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPositiveButton(requestCode: Int, position: Int, selectedItem: String) {
        // The position indexes the list as it was built in showSettingsDialog; e.g. position 0 is
        // its first entry.
        val next = QualitySetting.getAvailableQualities()[position]

        val isMobile: Boolean
        val setting: QualitySetting?
        when (requestCode) {
            DIALOG_REQUEST_CODE_MOBILE -> {
                isMobile = true
                setting = mQualitySettings?.mobile
            }

            DIALOG_REQUEST_CODE_WIFI -> {
                isMobile = false
                setting = mQualitySettings?.wifi
            }

            else -> {
                isMobile = false
                setting = null
            }
        }

        // Only a real change is saved, summarized and logged; picking the current quality again
        // does nothing.
        if ( setting != null && setting.load() != next) {
            setting.save(next)
            // The dialog's item text is reused directly as the quality part of the summary.
            setSummary(selectedItem, isMobile)
            AnalyticsTracker().logQualitySettingChange(next, isMobile, isStreaming)
        }
    }

    /**
     * Cancelling leaves the stored quality untouched.
     */
    override fun onNegativeButton() {}

    companion object {
        const val KEY_SETTING_QUALITY_CONNECTING_MOBILE: String = "setting_quality_connecting_mobile"
        const val KEY_SETTING_QUALITY_CONNECTING_WIFI: String = "setting_quality_connecting_wifi"

        // Quality用のRequestCode
        const val DIALOG_REQUEST_CODE_MOBILE = 0 // 設定→下りリンクのクオリティ選択ダイアログのrequestCode
        const val DIALOG_REQUEST_CODE_WIFI = 1 // 設定→WiFi接続のクオリティ選択ダイアログのrequestCode

        const val TAG_SETTING_QUALITY = "TAG_SETTING_QUALITY"

        const val STATE_KEY_TITLE: String = "STATE_KEY_TITLE"
        const val STATE_KEY_IS_STREAMING: String = "STATE_KEY_IS_STREAMING"
    }
}
