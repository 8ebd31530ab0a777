/*
 * Debug preference screen for the app review prompt. It shows read-only summaries for the install
 * time, an enabled flag and the activation interval. It also lets the tester toggle the stored
 * isReviewed flag and edit or clear the stored playbackErrorDate. The screen is inflated in
 * onCreateView, where the summaries are filled and the click listeners attached, and onViewCreated
 * adds a row divider. Both dialogs write straight to PreferenceHelper under those literal string
 * keys.
 */
package com.ixvano.android.danimeapp.presentation.settings

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.AnimationSettings
import unnamed.ListDialogFragment
import unnamed.RemoteConfigKeys

class DebugAppReviewSettingsFragment : PreferenceFragmentCompat(), ListDialogFragment.SingleChoiceRadioButtonListener {
    /**
     * These keys must match the keys in R.xml.pref_app_review for findPreference to locate the
     * rows. A key that does not match leaves its row without a summary or listener, because of the
     * safe calls.
     */
    companion object {
        const val KEY_DEBUG_APP_REVIEW_INSTALL: String = "setting_debug_app_review_install"
        const val KEY_DEBUG_APP_REVIEW_ENABLED: String = "setting_debug_app_review_enabled"
        const val KEY_DEBUG_APP_REVIEW_INTERVAL: String = "setting_debug_app_review_interval"
        const val KEY_DEBUG_APP_REVIEW_IS_REVIEWED: String = "setting_debug_app_review_is_reviewed"
        const val KEY_DEBUG_APP_REVIEW_LAST_ERROR_DATE: String = "setting_debug_app_review_last_error_date"
    }

    /**
     * Formats the package's firstInstallTime as year/month/day/hour:minute:second in the device
     * locale. The summary stays empty if the package lookup fails.
     */
    private fun getDebugAppReviewInstall(): String {
        val packageInfo = try {
            // API 33 and above use the PackageInfoFlags overload, and older releases use the int
            // overload, both with no extra flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MyApplication.getInstance().packageManager.getPackageInfo(MyApplication.getInstance().packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                MyApplication.getInstance().packageManager.getPackageInfo(MyApplication.getInstance().packageName, 0)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }

        val sdf = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(packageInfo.firstInstallTime))
    }

    private fun showDebugAppReviewEnabled(): String {
        // The summary mirrors AnimationSettings.isEnabled and shows it as the enabled or disabled
        // label.
        return if (AnimationSettings.getInstance().isEnabled()) {
            "有効"
        } else {
            "無効"
        }
    }

    private fun showDebugAppReviewInterval(): String {
        // Appends the day unit to the activation time value read from RemoteConfigKeys.
        return RemoteConfigKeys.getInstance().getActivationTimeAppReview().toString() + "日"
    }

    /**
     * Confirm dialog that flips the boolean isReviewed preference. The message shows the current
     * state, read with a false default when the key is absent. OK reads the flag again at click
     * time rather than reusing the value shown in the message.
     */
    private fun showDebugAppReviewIsReviewed() {
        val preferenceHelper = PreferenceHelper(activity)

        AlertDialog.Builder(activity)
            .setTitle("API実行状態切替")
            .setMessage(
                "API実行状態を切り替えますか？\n\n" +
                        "現在の状態：${if (preferenceHelper.loadBoolean("isReviewed", false)) "実行済" else "未実行"}"
            )
            .setPositiveButton(R.string.button_ok) { dialog, which ->
                // 実行
                preferenceHelper.save("isReviewed", !preferenceHelper.loadBoolean("isReviewed"))

                Toast.makeText(activity, R.string.toast_accept_debug_app_review, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.button_cancel) { dialog, which -> }
            .show()
    }

    /**
     * Lets the tester edit playbackErrorDate as a raw yyyyMMddHHmmss string, a fourteen-digit
     * timestamp.
     */
    private fun showDebugAppReviewLastErrorDate() {
        val preferenceHelper = PreferenceHelper(activity)

        val edit = EditText(activity)
        // The field is prefilled with the stored value, or with the current time in the same
        // compact format when nothing is stored.
        edit.setText(
            preferenceHelper.loadString("playbackErrorDate", null) ?: SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.getDefault()
            ).format(Date())
        )

        val defaultValue = preferenceHelper.loadString("playbackErrorDate", null)

        // The message shows the stored value reformatted with slashes and colons. An unset or
        // unparsable value leaves it empty.
        var defaultDate = ""
        if (defaultValue != null) {
            try {
                val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                val date = sdf.parse(defaultValue)
                if (date != null) {
                    defaultDate = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault()).format(date)
                } else {
                    // A null parse result is routed into the same catch, so it also yields an
                    // empty string.
                    throw ParseException("", 0)
                }
            } catch (e: ParseException) {
                defaultDate = ""
            }
        }

        // OK saves the edited text as is, Cancel changes nothing, and the neutral reset button
        // removes the key entirely.
        AlertDialog.Builder(activity)
            .setTitle("最新のエラー日時変更")
            .setMessage(
                "現在の保存日時：${defaultDate}\n\n" +
                        "最新エラー日時を編集\n(OK：反映/リセット：初期化)"
            )
            .setView(edit)
            .setPositiveButton(R.string.button_ok) { dialog, which ->
                // 実行
                preferenceHelper.save("playbackErrorDate", edit.text.toString())

                Toast.makeText(activity, R.string.toast_accept_debug_app_review, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.button_cancel) { dialog, which -> }
            .setNeutralButton(R.string.dialog_button_reset) { dialog, which ->
                // 初期化
                preferenceHelper.remove("playbackErrorDate")

                Toast.makeText(activity, R.string.toast_reset_debug_app_review, Toast.LENGTH_LONG).show()
            }
            .show()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Nop
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The XML is loaded only when no screen is set yet, because onCreatePreferences does
        // nothing and onCreateView can run again when the view is recreated.
        if (preferenceScreen == null) {
            addPreferencesFromResource(R.xml.pref_app_review)
        }

        findPreference<Preference>(KEY_DEBUG_APP_REVIEW_INSTALL)?.summary = getDebugAppReviewInstall()
        findPreference<Preference>(KEY_DEBUG_APP_REVIEW_ENABLED)?.summary = showDebugAppReviewEnabled()
        findPreference<Preference>(KEY_DEBUG_APP_REVIEW_INTERVAL)?.summary = showDebugAppReviewInterval()

        findPreference<Preference>(KEY_DEBUG_APP_REVIEW_IS_REVIEWED)?.setOnPreferenceClickListener {
            showDebugAppReviewIsReviewed()
            true
        }

        findPreference<Preference>(KEY_DEBUG_APP_REVIEW_LAST_ERROR_DATE)?.setOnPreferenceClickListener {
            showDebugAppReviewLastErrorDate()
            true
        }

        // The summaries and listeners are set before the super call builds the list view.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val layout = listView
        // Adds a divider between rows using the default orientation of a new LinearLayoutManager,
        // which is vertical.
        layout.addItemDecoration(DividerItemDecoration(layout.context, LinearLayoutManager(activity).orientation))

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Required by SingleChoiceRadioButtonListener and left empty here.
     */
    override fun onPositiveButton(requestCode: Int, which: Int, selectedItem: String) {
        // Nop
    }

    override fun onNegativeButton() {
        // Nop
    }
}
