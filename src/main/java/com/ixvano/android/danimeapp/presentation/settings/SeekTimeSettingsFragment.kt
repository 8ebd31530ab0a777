/*
 * Shows the seek-time settings screen, which has two entries: fast-forward and rewind. The
 * preferences are loaded in onCreateView rather than onCreatePreferences, and then each entry gets
 * a click listener and a summary. A click opens a single-choice ListDialogFragment that lists
 * SeekTimeSetting.configurableSeekTimes, with the stored value preselected and a request code that
 * marks which entry opened it. The dialog calls back onPositiveButton with that code and the
 * picked index. Only a changed value is saved, shown in the summary and sent to analytics.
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

class SeekTimeSettingsFragment : PreferenceFragmentCompat(),
    ListDialogFragment.SingleChoiceRadioButtonListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // setPreferencesFromResourceが存在する場合には読み込み済み
        if (preferenceScreen == null) {
            addPreferencesFromResource(R.xml.pref_seek_time)
        }
        // This must run after the XML is loaded, because it looks preferences up by key. Before
        // that, findPreference returns null and the listeners and summaries are skipped without
        // error.
        initializePreferences()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        // 設定はonCreateViewで読み込む
    }

    override fun onPositiveButton(id: Int, which: Int, selectedItem: String) {
        // `which` indexes the same list, in the same order, that showSettingsDialog used for the
        // dialog items. An index outside the list throws.
        val seekTimeSetting = SeekTimeSetting.configurableSeekTimes[which]
        var isFastForward = true
        // `id` is the request code set in showSettingsDialog. Any other code gives a null
        // menuItem, and nothing is saved.
        val menuItem = when (id) {
            DIALOG_REQUEST_CODE_SEEK_TIME_FAST_FORWARD -> {
                isFastForward = true
                SeekTimeSettingMenuItem.fastforwardSeekTime
            }
            DIALOG_REQUEST_CODE_SEEK_TIME_REWIND -> {
                isFastForward = false
                SeekTimeSettingMenuItem.rewindSeekTime
            }
            else -> null
        }
        menuItem?.let {
            // Picking the value that is already stored does nothing. For example, if the stored
            // value is the one at index 2 and index 2 is picked, there is no save, no summary
            // change and no analytics event.
            if (it.load() != seekTimeSetting) {
                it.save(seekTimeSetting)
                // The dialog's display string goes straight into the summary format.
                setSummary(selectedItem, isFastForward)
                AnalyticsTracker().trackSeekTimeChanged(
                    seekTimeSetting,
                    isFastForward
                )
            }
        }
    }

    override fun onNegativeButton() {
        // Do noting
    }

    override fun onStart() {
        super.onStart()
        // FragmentからArguments経由で受け取った文字列をタイトルへ追加
        val title = arguments?.getString("STATE_KEY_TITLE") ?: ""
        val activity = requireActivity()
        // The cast throws if the host activity is not an AppCompatActivity.
        ContextUtils.showActionBarArrow(
            activity as AppCompatActivity,
            title
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new LinearLayoutManager is vertical by default, so this gives horizontal divider lines
        // between the rows.
        val dividerItemDecoration = DividerItemDecoration(
            listView.context,
            LinearLayoutManager(activity).orientation
        )
        listView.addItemDecoration(dividerItemDecoration)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initializePreferences() {
        val fastforwardPref = findPreference<Preference>(KEY_SETTING_SEEK_TIME_FAST_FORWARD)
        fastforwardPref?.let {
            // The stored value is read when the click happens, so the dialog always preselects the
            // latest saved choice. Returning true marks the click as handled.
            it.setOnPreferenceClickListener {
                showSettingsDialog(
                    true,
                    SeekTimeSettingMenuItem.fastforwardSeekTime.load()
                )
                true
            }
        }
        val rewindPref = findPreference<Preference>(KEY_SETTING_SEEK_TIME_REWIND)
        rewindPref?.let {
            it.setOnPreferenceClickListener {
                showSettingsDialog(
                    false,
                    SeekTimeSettingMenuItem.rewindSeekTime.load()
                )
                true
            }
        }

        // Both summaries start from the stored values, using each setting's display name.
        setSummary(SeekTimeSettingMenuItem.fastforwardSeekTime.load().getDisplayName(), true)
        setSummary(SeekTimeSettingMenuItem.rewindSeekTime.load().getDisplayName(), false)
    }

    private fun setSummary(settingSeekTime: String, isFastForward: Boolean) {
        val stringResId = if (isFastForward)
            R.string.pref_summary_setting_seek_time_fast_forward
        else
            R.string.pref_summary_setting_seek_time_rewind
        val key = if (isFastForward)
            KEY_SETTING_SEEK_TIME_FAST_FORWARD
        else
            KEY_SETTING_SEEK_TIME_REWIND
        val pref = findPreference<Preference>(key)
        pref?.let {
            // The format resource takes the seek-time text as its only argument.
            it.summary = getString(stringResId, settingSeekTime)
        }
    }

    private fun showSettingsDialog(
        isFastForward: Boolean,
        settingSeekTime: SeekTimeSettingDefinition
    ) {
        val titleResId: Int
        val summaryResId: Int
        val dialogRequestCode: Int

        if (isFastForward) {
            dialogRequestCode =
                DIALOG_REQUEST_CODE_SEEK_TIME_FAST_FORWARD
            titleResId = R.string.pref_title_setting_seek_time_fast_forward
            summaryResId =
                R.string.pref_dialog_message_setting_seek_time_fast_forward
        } else {
            dialogRequestCode = DIALOG_REQUEST_CODE_SEEK_TIME_REWIND
            titleResId = R.string.pref_title_setting_seek_time_rewind
            summaryResId =
                R.string.pref_dialog_message_setting_seek_time_rewind
        }

        val configurableSeekTimes = SeekTimeSetting.configurableSeekTimes
        // The items are string resource IDs in configurableSeekTimes order. onPositiveButton
        // relies on this order to map the index back.
        val seekTimes = configurableSeekTimes.map { it.resId }.toTypedArray()
        val dialogFragment =
            ListDialogFragment.newInstance(
                titleResId,
                summaryResId,
                intArrayOf(titleResId),
                seekTimes,
                1,
                configurableSeekTimes.indexOf(settingSeekTime)
            )
        // This code comes back as `id` in onPositiveButton. The listener is this fragment, set
        // directly on the dialog instance.
        dialogFragment.setRequestCode(dialogRequestCode)
        dialogFragment.setListener(this)
        dialogFragment.show(parentFragmentManager, TAG_SETTING_SEEK_TIME)
    }

    companion object {
        const val KEY_SETTING_SEEK_TIME_FAST_FORWARD = "setting_seek_time_fast_forward"
        const val KEY_SETTING_SEEK_TIME_REWIND = "setting_seek_time_rewind"
        const val TAG_SETTING_SEEK_TIME = "TAG_SETTING_SEEK_TIME"
        /**
         * These two codes are the only ones onPositiveButton acts on.
         */
        const val DIALOG_REQUEST_CODE_SEEK_TIME_FAST_FORWARD = 0
        const val DIALOG_REQUEST_CODE_SEEK_TIME_REWIND = 1
    }
}
