/*
 * Builds the settings screen from a preference XML resource and gives each entry a click handler,
 * most of which open a confirmation or single-choice dialog. Values are read and written through a
 * presenter supplied by setPresenter, three smaller presenters created in the constructor, and
 * PreferenceHelper for debug keys. setPresenter must run before onCreateView, because onCreateView
 * calls the presenter. The field mDialog holds the current AlertDialog, so most show methods
 * return early while it is open, and mDialogSelectLayout holds an open choice dialog's layout so
 * rotation can switch its message view. As the view side of the contract, the fragment also shows
 * and hides a loading indicator, toasts and an overlay login screen whose OK result turns push on.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.IntroductionActivity;
import com.ixvano.android.danimeapp.activity.LoginIndicatorDisplay;
import com.ixvano.android.danimeapp.activity.OverlayLoginActivity;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.player.autoskip.SettingsAutoSkipPresenter;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.CookieHelper;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import unnamed.LoadingIndicator;
import unnamed.IndicatorFactory;
import unnamed.ContentCleaner;
import unnamed.ErrorMessage2;
import unnamed.ErrorReason2;
import unnamed.ErrorCategory3;
import unnamed.ErrorDomain;
import unnamed.FeatureFlags;
import unnamed.DialogActions;
import unnamed.DialogFactory;
import unnamed.PreferenceKeys;
import unnamed.OperatingModeHolder;
import unnamed.ViewInflaterKt;
import unnamed.BadgeHub;
import unnamed.MainThreadRunner;
import unnamed.ChangeModeDialog;

/**
 * 設定画面 画面 Fragment クラス
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SettingsContract.ContractView, LoginIndicatorDisplay {

	/**
	 * ログ出力用TAG文字列
	 */
	public static final String TAG = "SettingsFragment";

	/**
	 * ダイアログ選択Listレイアウト
	 */
	private View mDialogSelectLayout;

	/**
	 * 通信のインジケーター表示
	 */
	private LoadingIndicator mIndicatorView;

	/**
	 * Presenter
	 */
	private SettingsContract.Presenter mPresenter;

	/**
	 * プリファレンス整理用
	 */
	private PreferenceHelper mHelper;

	/**
	 * Preference定義画面で編集するキーセッティング状態 設定
	 */
	public static final String KEY_SETTING_STREAMING_QUALITY = "setting_streaming_quality";

	/**
	 * Each key below names an entry in R.xml.pref and is looked up with findPreference in
	 * onCreateView. A key with no matching entry is skipped, because every lookup is null-checked.
	 */
	private static final String KEY_SETTING_DOWNLOAD_QUALITY = "setting_download_quality";
	private static final String KEY_SETTING_BGPLAYBACK = "setting_bgplayback";
	private static final String KEY_SETTING_AUTO_SKIP = "setting_auto_skip";
	private static final String KEY_SERIES_DOWNLOAD_LIMIT_COUNT_SETTING = "series_download_limit_count_setting";
	private static final String KEY_SETTING_PUSH = "setting_push";
	private static final String KEY_SETTING_DOWNLOAD_ALLOWED_ONLY_WIFI = "setting_download_allowed_only_wifi";
	private static final String KEY_SAFEMODE_OFF = "safemode_off";
	private static final String KEY_CLEAR_APPLICATION = "clear_application";
	private static final String KEY_DELETE_ANIME_CONTENTS = "delete_anime_contents";
	private static final String KEY_DELETE_BOOK_CONTENTS = "delete_book_contents";
	private static final String KEY_SETTINGS_ANIME = "anime_settings";
	private static final String KEY_SETTINGS_OTHER = "settings_other";
	private static final String KEY_DEBUG_DELETE_LICENSE = "debug_delete_license";
	private static final String KEY_DEBUG_CLEAR_COOKIE = "debug_clear_cookie";
	private static final String KEY_DEBUG_SHOW_BITRATE = "debug_show_bitrate";
	private static final String KEY_DEBUG_EDITTEXT_HTTP_UA = "debug_editText_http_ua";
	private static final String KEY_DEBUG_EDITTEXT_HTTPS_UA = "debug_editText_https_ua";
	private static final String KEY_DEBUG_APP_REVIEW = "debug_app_review";
	private static final String KEY_DEBUG_DACSDK_USAGE = "debug_dACSDK_usage";
	private static final String KEY_DEBUG_SET_SERVER_ADDRESS = "debug_set_server_address";

	/**
	 * Reads and saves the per-series download limit. The same value is formatted into that
	 * preference's summary when the screen is built and again after each pick.
	 */
	private final SeriesDownloadLimitCountSettingPresenter seriesDownloadLimitCountSettingPresenter = new SeriesDownloadLimitCountSettingPresenter();

	/**
	 * 通知設定変更のためにログイン画面を出した時に結果を受けるためのオブジェクト。
	 */
	private final ActivityResultLauncher<Intent> mSettingsNotificationLoginActivityResultLauncher;

	/**
	 * Reads the Wi-Fi-only download flag with get() and writes it with update(boolean), but only
	 * when the dialog choice changed.
	 */
	private final SettingsDownloadAllowedOnlyWiFiPresenter settingsDownloadAllowedOnlyWiFiPresenter;

	/**
	 * Reads the auto-skip flag with get() and writes it with update(boolean). Like the Wi-Fi
	 * presenter, it is created in the constructor with no arguments.
	 */
	private final SettingsAutoSkipPresenter settingsAutoSkipPresenter;

	/**
	 * These are list positions in the two-item choice dialogs: 0 is the first item and 1 the
	 * second. A true setting maps to 0 and false to 1, and a checked position of 0 converts back
	 * to true.
	 */
	private static final int AUTO_SKIP_ON = 0;
	private static final int AUTO_SKIP_OFF = 1;

	/**
	 * The other dialogs reuse the same 0/1 positions because each builds its items array in the
	 * same order, with the "on", "accept" or "allowed" item first.
	 */
	private static final int BGPLAYBACK_ON = AUTO_SKIP_ON;
	private static final int BGPLAYBACK_OFF = AUTO_SKIP_OFF;

	private static final int WIFI_DOWNLOAD_ON = AUTO_SKIP_ON;
	private static final int WIFI_DOWNLOAD_OFF = AUTO_SKIP_OFF;

	private static final int PUSH_ON = AUTO_SKIP_ON;
	private static final int PUSH_OFF = AUTO_SKIP_OFF;

	private static final int DACSDK_USAGE_ALLOWED = AUTO_SKIP_ON;
	private static final int DACSDK_USAGE_NOT_ALLOWED = AUTO_SKIP_OFF;

	/**
	 * Fragment-manager tag for the confirm-normal-mode dialog shown by showChangeNormalModeDialog.
	 */
	private static final String TAG_CHANGE_MODE = "TAG_CHANGE_MODE";

	/**
	 * Fragment-manager tag for the series download limit dialog shown from the series preference's
	 * click listener.
	 */
	private static final String TAG_SERIES_DOWNLOAD_LIMIT_SETTING_DIALOG = "SeriesDownloadLimitCountSettingDialog";

	/**
	 * デバッグ用ビットレート表示の有効状態
	 */
	public static boolean sIsDisplayDebugEnabled = false;

	/**
	 * registerForActivityResult has to be called before the fragment is created, so the
	 * login-result launcher is registered in the constructor and not in a lifecycle callback.
	 */
	public SettingsFragment() {
        this.mSettingsNotificationLoginActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		        result -> {
					// Only RESULT_OK turns push on. A cancel or any other result code leaves the
					// push setting as it was.
					if (result.getResultCode() == Activity.RESULT_OK) {
						mPresenter.settingAcceptPush(true);
					}
				});
		// Both presenters are final and built here, so they exist before any click listener that
		// uses them is attached.
		this.settingsDownloadAllowedOnlyWiFiPresenter = new SettingsDownloadAllowedOnlyWiFiPresenter();
		this.settingsAutoSkipPresenter = new SettingsAutoSkipPresenter();
	}

	/**
	 * シリーズダウンロード設定画面表示リスナー生成
	 *
	 * @param settingSeriesDownload シリーズ設定を表示するPreference
	 * @return リスナー
	 */
	@NonNull
	private Preference.OnPreferenceClickListener createOnPreferenceClickListener(Preference settingSeriesDownload) {
		// Receives the number picked in the dialog. It saves the number first and then rewrites
		// the summary, so the screen shows the saved value; for example, picking 5 stores 5 and
		// formats the summary with "5".
		SeriesDownloadLimitCountSettingDialog.OnNumberSelectedListener dialogListener =
				new SeriesDownloadLimitCountSettingDialog.OnNumberSelectedListener() {
					@Override
					public void onNumberSelected(int seriesDownloadLimitCount) {

						// 保存
						seriesDownloadLimitCountSettingPresenter.updateSeriesDownloadLimitCount(seriesDownloadLimitCount);

						// 設定画面へ選択したシリーズダウンロードの設定上限数を表示
						String summary = getString(R.string.pref_summary_anime_series_download_limit_count, String.valueOf(seriesDownloadLimitCount));
						settingSeriesDownload.setSummary(summary);
					}
				};

		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(@NonNull Preference preference) {

				// The stored count is read on every click, so the dialog opens on the latest saved
				// value and not on the value held when the listener was built.
				int seriesDownloadLimitCount =
						seriesDownloadLimitCountSettingPresenter.getSeriesDownloadLimitCount();

				SeriesDownloadLimitCountSettingDialog dialog =
						SeriesDownloadLimitCountSettingDialog.Companion.newInstance(seriesDownloadLimitCount, dialogListener);

				FragmentActivity activity = getActivity();
				// Returning true without an activity still marks the click as handled, so no
				// default preference action runs even though no dialog is shown.
				if (activity == null) {
					return true;
				}
				dialog.show(activity.getSupportFragmentManager(), TAG_SERIES_DOWNLOAD_LIMIT_SETTING_DIALOG);

				return true;
			}
		};
	}

	/**
	 * 指定のキーのPreferenceをその他設定カテゴリから削除して非表示にする。
	 *
	 * @param key 非表示にするPreferenceのキー
	 */
	private void hidePreferenceMenu(String key) {
		// Both lookups may be null, for example when an earlier call already removed the key.
		// Nothing happens in that case, so hiding the same key twice is harmless.
		PreferenceGroup targetCategory = findPreference(KEY_SETTINGS_OTHER);
		Preference targetPreference = findPreference(key);
		if (targetPreference != null && targetCategory != null) {
			targetCategory.removePreference(targetPreference);
		}
	}

	/**
	 * 指定のキーのPreferenceをアニメ設定カテゴリから削除して非表示にする。
	 *
	 * @param key 非表示にするPreferenceのキー
	 */
	private void hidePreferenceMenuAnimeSetting(String key) {
		// Works like hidePreferenceMenu but removes the entry from the anime settings category. It
		// is used for the series download limit entry when the feature is off.
		PreferenceGroup targetCategory = findPreference(KEY_SETTINGS_ANIME);
		Preference targetPreference = findPreference(key);
		if (targetPreference != null && targetCategory != null) {
			targetCategory.removePreference(targetPreference);
		}
	}

	/**
	 * ダイアログ表示判定<br/>
	 *
	 * @return true 表示中, false 非表示
	 */
	private boolean isShowingDialog() {
		// A dismissed dialog stays referenced in mDialog, so this check relies on isShowing() and
		// not on null alone. That lets the next dialog open once the previous one has closed.
		return mDialog != null && mDialog.isShowing();
	}

	private void setDisabledButton(int tappedButton) {
		// Disabling the tapped button after the first tap stops a second tap from running the same
		// action again. Nothing happens if no dialog is showing.
		if (isShowingDialog()) {
			mDialog.getButton(tappedButton).setEnabled(false);
		}
	}

	private void setMessageLayout(View dialogSelectLayout) {
		FragmentActivity context = getActivity();
		if (context == null) {
			return;
		}
		// The dialog_select layout has both a portrait message and a landscape scroll view.
		// Exactly one of them is made visible, based on the current window shape, and both are
		// given the same text beforehand.
		if (ContextUtils.isPortraitWindow(context)) {
			dialogSelectLayout.findViewById(R.id.message_for_portrait).setVisibility(View.VISIBLE);
			dialogSelectLayout.findViewById(R.id.scroll_view_for_landscape).setVisibility(View.GONE);
		} else {
			dialogSelectLayout.findViewById(R.id.message_for_portrait).setVisibility(View.GONE);
			dialogSelectLayout.findViewById(R.id.scroll_view_for_landscape).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 自動SKIP設定ダイアログ表示する
	 */
	private void showAutoSkipSettingDialog() {
		if (isShowingDialog()) {
			return;
		}

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// The inflated layout is kept in mDialogSelectLayout so onConfigurationChanged can re-run
		// setMessageLayout if the device rotates while the dialog is open.
		mDialogSelectLayout = ViewInflaterKt.inflateView(requireActivity(), R.layout.dialog_select, null);

		TextView portraitMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_portrait);
		portraitMessageTextView.setText(R.string.pref_message_setting_auto_skip);
		TextView landscapeMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_landscape);
		landscapeMessageTextView.setText(R.string.pref_message_setting_auto_skip);
		// The visibility of the portrait and landscape message views is set before the dialog is
		// shown, so the first frame matches the current orientation.
		setMessageLayout(mDialogSelectLayout);

		final ListView listView = mDialogSelectLayout.findViewById(R.id.list);
		final String[] items = new String[]{
				getString(R.string.button_on), getString(R.string.button_off)};
		listView.setAdapter(new ArrayAdapter<String>(
				activity, R.layout.list_item_single_choice, items));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mHelper = new PreferenceHelper(getActivity());
		boolean isAutoSkip = settingsAutoSkipPresenter.get();
		// pre is the position checked when the dialog opens: 0 if auto skip is on, 1 if it is off.
		// OK compares against it to detect a change.
		final int pre = isAutoSkip ? AUTO_SKIP_ON : AUTO_SKIP_OFF;
		listView.setItemChecked(pre, true);
		mDialog = new DialogBuilder(activity).setTitle(R.string.pref_title_setting_auto_skip)
				.setView(mDialogSelectLayout).setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setDisabledButton(DialogInterface.BUTTON_POSITIVE);
								// Clearing the layout reference stops onConfigurationChanged from
								// relaying out a dialog that is closing.
								mDialogSelectLayout = null;
								// update runs only when the checked position moved. For example,
								// opening on ON (0) and picking OFF (1) calls update(false), while
								// confirming ON unchanged writes nothing.
								if (pre != listView.getCheckedItemPosition()) {
									boolean currentSetting = listView.getCheckedItemPosition() == AUTO_SKIP_ON;
									settingsAutoSkipPresenter.update(currentSetting);
								}
							}
						}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialogSelectLayout = null;
					}
				}).create();
		// mDialog was assigned above, before showing, so isShowingDialog blocks other dialogs from
		// opening over this one.
		new DialogWrapper(mDialog).showDialogOn(activity);
	}

	/**
	 * バックグラウンド再生設定ダイアログ表示する
	 */
	private void showBackgroundPlaybackSettingDialog() {
		if (isShowingDialog()) {
			return;
		}

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		mDialogSelectLayout = ViewInflaterKt.inflateView(requireActivity(), R.layout.dialog_select, null);

		TextView portraitMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_portrait);
		portraitMessageTextView.setText(R.string.pref_message_setting_bgplayback);
		TextView landscapeMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_landscape);
		landscapeMessageTextView.setText(R.string.pref_message_setting_bgplayback);
		setMessageLayout(mDialogSelectLayout);

		final ListView listView = mDialogSelectLayout.findViewById(R.id.list);
		final String[] items = new String[]{
				getString(R.string.button_on), getString(R.string.button_off)};
		listView.setAdapter(new ArrayAdapter<String>(
				activity, R.layout.list_item_single_choice, items));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The current background playback value comes from the main presenter, not from a
		// dedicated presenter as with auto skip and Wi-Fi.
		boolean isBackgroundPlaybackSetting = mPresenter.getBackgroundPlaybackSetting();
		final int pre = isBackgroundPlaybackSetting ? BGPLAYBACK_ON : BGPLAYBACK_OFF;
		listView.setItemChecked(pre, true);
		mDialog = new DialogBuilder(activity).setTitle(R.string.pref_title_setting_bgplayback)
				.setView(mDialogSelectLayout).setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setDisabledButton(DialogInterface.BUTTON_POSITIVE);
								mDialogSelectLayout = null;
								// Unlike auto skip, the chosen value is always passed to the
								// presenter, even when unchanged. Only the analytics event below
								// waits for an actual change of position.
								boolean settingStatus = listView.getCheckedItemPosition() == BGPLAYBACK_ON;
								mPresenter.settingBackgroundPlayback(settingStatus);
								if (pre != listView.getCheckedItemPosition()) {
									mPresenter.sendFAChangeSetting();
								}
								// Only the ON choice can start IntroductionActivity, and only
								// while canDrawOverlay() reports false. Choosing OFF never opens
								// it.
								if (settingStatus && !mPresenter.canDrawOverlay()) {
									// DrawOverlay許可経由させるためIntroductionActivityへ
									Intent intent = new Intent(activity, IntroductionActivity.class);
									intent.putExtra("INTRODUCTION_ACTIVITY_INTENT_TYPE_EXTRA_KEY", 1);
									startActivity(intent);
								}
							}
						}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialogSelectLayout = null;
					}
				}).create();
		new DialogWrapper(mDialog).showDialogOn(activity);
	}

	/**
	 * 通常モードへの変更ダイアログを提示する。
	 */
	private void showChangeNormalModeDialog() {
		// Unlike the other show methods, this one does not check mDialog, because the confirm
		// dialog is a fragment dialog shown through the fragment manager.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Building and showing the dialog is posted with runOnUiThread, so the method can be
		// called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChangeModeDialog dialog = DialogFactory.INSTANCE.createConfirmNormalModeDialog();
				dialog.setConfirmListener(new DialogActions.ConfirmListener() {
					@Override
					public void onNegativeSelected() {
						// Cancel records only the analytics event and changes nothing.
						new AnalyticsTracker().trackNegative();
					}

					@Override
					public void onPositiveSelected() {
						// The analytics event is recorded before changeNormalMode is called, so it
						// is logged whatever the mode change does next.
						new AnalyticsTracker().trackPositive();
						mPresenter.changeNormalMode();
					}
				});

				// The activity is fetched again inside the runnable because the fragment may have
				// been detached between posting and running. In that case the dialog is silently
				// not shown.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				dialog.show(activity.getSupportFragmentManager(), TAG_CHANGE_MODE);
			}
		});
	}

	/**
	 * アプリケーションデータ削除確認ダイアログ表示する
	 */
	private void showClearApplicationConfirmDialog() {
		if (isShowingDialog()) {
			return;
		}

		// The negative button has no listener, so cancelling only dismisses the dialog.
		// resetUserData runs only on OK.
		mDialog = new DialogBuilder(getActivity()).setTitle(R.string.dialog_title_confirm)
				.setMessage(R.string.pref_message_clear_application)
				.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDisabledButton(DialogInterface.BUTTON_POSITIVE);
						mPresenter.resetUserData();
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, null).create();
		new DialogWrapper(mDialog).showDialogOn(getActivity());
	}

	/**
	 * ライセンス削除確認ダイアログ表示する
	 */
	private void showClearLicenseConfirmDialog() {
		if (isShowingDialog()) {
			return;
		}

		// The same confirm pattern as clearing application data. OK disables itself and then asks
		// the presenter to delete the license.
		mDialog = new DialogBuilder(getActivity()).setTitle(R.string.dialog_title_confirm)
				.setMessage(R.string.pref_message_debug_delete_license)
				.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDisabledButton(DialogInterface.BUTTON_POSITIVE);
						mPresenter.deleteLicense();
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, null).create();
		new DialogWrapper(mDialog).showDialogOn(getActivity());
	}

	/**
	 * DA CSDK利用可否設定ダイアログ表示する
	 */
	private void showDACSDKUsageSettingDialog() {
		// The allowed/not-allowed flag is stored directly under the key
		// isDACSDKUsageAllowedForDebug. An unset flag reads as allowed.
		if (isShowingDialog()) {
			return;
		}

		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			Log.w("activity is null or finishing, do nothing");
			return;
		}

		// mHelper is reassigned before the runnable is posted, and the dialog's OK callback later
		// reads this same field.
		mHelper = new PreferenceHelper(getActivity());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// 初期化
				final boolean isDACSDKUsageAllowedForDebug = mHelper.loadBoolean("isDACSDKUsageAllowedForDebug", true);
				View layout = ViewInflaterKt.inflateView(requireActivity(), R.layout.dialog_select, null);

				mDialogSelectLayout = layout;

				TextView portraitMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_portrait);
				portraitMessageTextView.setText(R.string.pref_message_debug_is_dacsdk_usage_allowed);
				TextView landscapeMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_landscape);
				landscapeMessageTextView.setText(R.string.pref_message_debug_is_dacsdk_usage_allowed);
				setMessageLayout(mDialogSelectLayout);

				final ListView listView = mDialogSelectLayout.findViewById(R.id.list);
				final String[] items = new String[]{
						getString(R.string.pref_button_setting_dacsdk_usage_allowed),
						getString(R.string.pref_button_setting_dacsdk_usage_not_allowed)};

				// ArrayAdapter 初期化
				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_item_single_choice, items);

				// ArrayAdapter 設定
				listView.setAdapter(adapter);

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				// Position 0 is the "allowed" item and position 1 the "not allowed" item, matching
				// the order of the items array built above.
				if (isDACSDKUsageAllowedForDebug) { // 許可する
					listView.setItemChecked(DACSDK_USAGE_ALLOWED, true);
				} else { // 許可しない
					listView.setItemChecked(DACSDK_USAGE_NOT_ALLOWED, true);
				}

				mDialog = new DialogBuilder(activity)
						.setTitle(R.string.pref_title_debug_is_dacsdk_usage_allowed)
						.setView(mDialogSelectLayout)
						.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A value is written only when the choice differs from the
										// loaded one. For example, if true was loaded and
										// NOT_ALLOWED is picked, false is saved; if ALLOWED is
										// picked again, nothing is written.
										if (listView.getCheckedItemPosition() == DACSDK_USAGE_ALLOWED) {
											if (!isDACSDKUsageAllowedForDebug)
												mHelper.save("isDACSDKUsageAllowedForDebug", true);
										} else {
											if (isDACSDKUsageAllowedForDebug)
												mHelper.save("isDACSDKUsageAllowedForDebug", false);
										}
									}
								}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
				new DialogWrapper(mDialog).showDialogOn(activity);
			}
		});
	}


	/**
	 * デバッグ用UserAgent変更ダイアログ表示する
	 *
	 * @param isHttp true:http，false:https
	 */
	private void showDebugUaDialog(Boolean isHttp) {
		// The button callbacks in this dialog use this local helper, not the field.
		PreferenceHelper helper = new PreferenceHelper(getActivity());
		// The scheme prefix drives three things: the dialog title, which user agent is prefilled,
		// and which preference key, http_useragent or https_useragent, is saved or removed.
		String prefix = isHttp ? "http" : "https";
		// The field is prefilled with the user agent that ContextUtils returns for the scheme. OK
		// compares the edited text against this same string.
		final String defaultUa = ContextUtils.getUserAgent(prefix + "://");
		final EditText editView = new EditText(getActivity());
		editView.setText(defaultUa);
		new AlertDialog.Builder(getActivity()).setTitle(prefix + "の" + getString(R.string.dialog_title_debug_ua))
				.setView(editView).setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String value = editView.getText().toString();
						// Saving happens only if the text was edited away from the prefilled
						// value. The confirmation toast is shown either way.
						if (!value.equals(defaultUa)) {
							helper.save(isHttp ? "http_useragent" : "https_useragent", value);
						}
						Toast.makeText(getActivity(), R.string.toast_accept_debug_ua, Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNeutralButton(com.ixvano.android.danimeapp.R.string.dialog_button_reset, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reset removes the saved key for the scheme, asks ContextUtils again for
						// the user agent and puts it back into the edit field.
						helper.remove(isHttp ? "http_useragent" : "https_useragent");
						final String defaultUa = ContextUtils.getUserAgent(isHttp ? "http://" : "https://");
						editView.setText(defaultUa);
						Toast.makeText(getActivity(), R.string.toast_reset_debug_ua, Toast.LENGTH_LONG).show();
					}
				}).show();
	}

	/**
	 * アニメデータ削除確認ダイアログ表示する
	 */
	private void showDeleteAnimeContentsConfirmDialog() {
		if (isShowingDialog()) {
			return;
		}

		// The same confirm pattern as the other delete dialogs. OK disables itself, logs the
		// deletion event and then asks the presenter to clear downloaded anime.
		mDialog = new DialogBuilder(getActivity()).setTitle(R.string.pref_title_delete_anime_contents)
				.setMessage(R.string.pref_message_delete_anime_contents)
				.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDisabledButton(DialogInterface.BUTTON_POSITIVE);
						new AnalyticsTracker().trackDeleteAnime();
						mPresenter.clearDownloadData();
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, null).create();
		new DialogWrapper(mDialog).showDialogOn(getActivity());
	}

	/**
	 * 本データ削除確認ダイアログ表示する
	 */
	private void showDeleteBookContentsConfirmDialog() {
		if (isShowingDialog()) {
			return;
		}

		mDialog = new DialogBuilder(getActivity()).setTitle(R.string.pref_title_delete_book_contents)
				.setMessage(R.string.pref_message_delete_book_contents)
				.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Order matters here: the button is disabled and the indicator shown
						// before anything else. Badge counts are cleared at once, and the posted
						// task logs the event, runs ContentCleaner and finally hides the
						// indicator.
						setDisabledButton(DialogInterface.BUTTON_POSITIVE);
						showIndicator();
						BadgeHub.Companion.getInstance().clearAll();
						MainThreadRunner.post(new Runnable() {
							@Override
							public void run() {
								new AnalyticsTracker().trackDeleteBook();

								new ContentCleaner().clean();

								// The indicator is hidden as the last step of the posted task,
								// after clean() returns.
								hideIndicator();
							}
						});
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, null).create();
		new DialogWrapper(mDialog).showDialogOn(getActivity());
	}

	/**
	 * サーバ接続設定時のIPアドレスのチェックを行うフィルタ
	 */
	public static class IPAddressFilter implements InputFilter {

		/**
		 * 数字とピリオド以外の場合に入力をキャンセルする
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (source.toString().matches("^[\\d.]+$")) {
				return source;
			} else {
				return "";
			}
		}
	}

	/**
	 * サーバ接続設定保存用フラグ ModeをOrdinal値で保存するのでここで値を管理します。
	 */
	public enum ServerConnectOptionStatus {
		/**
		 * ServerConnectOption.connectMockAll.ordinal()と同じ値にする(0)
		 */
		connectMockAll,

		/**
		 * ServerConnectOption.connectMockOnlyReceipt.ordinal()と同じ値にする(1)
		 */
		connectMockOnlyReceipt
	}

	/**
	 * サーバ接続設定ダイアログ表示する
	 */
	private void showServerAddressSettingDialog() {
		// This debug dialog loads the mock mode, six receipt/account flags and a server address
		// from preferences, lets the user edit them, and writes all of them back on OK.
		if (isShowingDialog()) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		mHelper = new PreferenceHelper(getActivity());
		// This uses a dedicated layout with two radio groups: the upper one picks the mock mode
		// and the lower one picks localhost or a typed address.
		View dialogView = ViewInflaterKt.inflateView(requireActivity(), R.layout.dialog_server_connection_setting, null);
		((TextView) (dialogView.findViewById(R.id.dialog_message))).setText(R.string.pref_dialog_debug_set_server_address_contents);

		final RadioGroup serverConnectionOptionRadioGroup = (RadioGroup) dialogView.findViewById(R.id.server_connection_option_mock);
		final RadioButton allMockButton = (RadioButton) dialogView.findViewById(R.id.all_mock);
		final RadioButton receiptMockButton = (RadioButton) dialogView.findViewById(R.id.receipt_mock);
		final CheckBox coinButton = (CheckBox) dialogView.findViewById(R.id.coin_receipt);
		final CheckBox subButton = (CheckBox) dialogView.findViewById(R.id.sub_receipt);
		final CheckBox restoreButton = (CheckBox) dialogView.findViewById(R.id.restoration_receipt);
		final CheckBox dPointButton = (CheckBox) dialogView.findViewById(R.id.dPoint);
		final CheckBox dAccountButton = (CheckBox) dialogView.findViewById(R.id.dAccount);
		final CheckBox userInfoButton = (CheckBox) dialogView.findViewById(R.id.user_info);

		final RadioGroup connectionSetting = (RadioGroup) dialogView.findViewById(R.id.server_connection_option);
		final RadioButton localhostButton = (RadioButton) dialogView.findViewById(R.id.localhost);
		final RadioButton serverAddressButton = (RadioButton) dialogView.findViewById(R.id.ipaddress);
		final EditText serverAddressEditText = (EditText) dialogView.findViewById(R.id.ipaddress_text);
		// The address field accepts only digits and periods, through IPAddressFilter.
		serverAddressEditText.setFilters(new InputFilter[]{new IPAddressFilter()});

		// Each checkbox starts from its saved flag. A flag that was never saved reads as false, so
		// the box starts unchecked.
		coinButton.setChecked(mHelper.loadBoolean(PreferenceKeys.root.coinReceipt().getKey(), false));
		subButton.setChecked(mHelper.loadBoolean(PreferenceKeys.root.subReceipt().getKey(), false));
		restoreButton.setChecked(mHelper.loadBoolean(PreferenceKeys.root.restorationReceipt().getKey(), false));
		dPointButton.setChecked(mHelper.loadBoolean(PreferenceKeys.root.dPoint().getKey(), false));
		dAccountButton.setChecked(mHelper.loadBoolean(PreferenceKeys.root.dAccount().getKey(), false));
		userInfoButton.setChecked(mHelper.loadBoolean(PreferenceKeys.root.userInfo().getKey(), false));

		// The stored int is used directly as an index into values(), so only 0 or 1 can be read
		// back; any other value throws. With nothing stored, the default 0 selects connectMockAll.
		ServerConnectOptionStatus statusSetting = ServerConnectOptionStatus.values()[mHelper.
				loadInt(PreferenceKeys.root.serverConnectOption().getKey(), ServerConnectOptionStatus.connectMockAll.ordinal())];
		// In all-mock mode every per-item checkbox is disabled, because the individual choices
		// only matter in receipt-only mode.
		if (statusSetting == ServerConnectOptionStatus.connectMockAll) {
			serverConnectionOptionRadioGroup.check(allMockButton.getId());
			coinButton.setEnabled(false);
			subButton.setEnabled(false);
			restoreButton.setEnabled(false);
			dPointButton.setEnabled(false);
			dAccountButton.setEnabled(false);
			userInfoButton.setEnabled(false);
		} else if (statusSetting == ServerConnectOptionStatus.connectMockOnlyReceipt) {
			serverConnectionOptionRadioGroup.check(receiptMockButton.getId());
		}

		String currentServerAddress = mHelper.loadString(PreferenceKeys.root.serverAddress().getKey());
		// A missing address or the literal "localhost" selects the localhost radio and locks the
		// text field. Any other saved string is shown in the field and left editable.
		if (currentServerAddress == null || currentServerAddress.equals("localhost")) {
			localhostButton.setChecked(true);
			serverAddressEditText.setEnabled(false);
		} else {
			serverAddressButton.setChecked(true);
			serverAddressEditText.setEnabled(true);
			serverAddressEditText.setText(currentServerAddress);
		}

		// These four listeners keep the enabled state in step with the radio choice while the
		// dialog is open. They repeat the rules applied above when the dialog was loaded.
		allMockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coinButton.setEnabled(false);
				subButton.setEnabled(false);
				restoreButton.setEnabled(false);
				dPointButton.setEnabled(false);
				dAccountButton.setEnabled(false);
				userInfoButton.setEnabled(false);
			}
		});

		receiptMockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coinButton.setEnabled(true);
				subButton.setEnabled(true);
				restoreButton.setEnabled(true);
				dPointButton.setEnabled(true);
				dAccountButton.setEnabled(true);
				userInfoButton.setEnabled(true);
			}
		});

		localhostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				serverAddressEditText.setEnabled(false);
			}
		});

		serverAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				serverAddressEditText.setEnabled(true);
			}
		});
		mDialog = new DialogBuilder(getActivity()).setTitle(R.string.pref_dialog_title_debug_set_server_address).setView(dialogView)
				.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The saved option is the enum ordinal, 0 or 1, which is the index that
						// the loading step above reads back.
						if (serverConnectionOptionRadioGroup.getCheckedRadioButtonId() == allMockButton.getId()) {
							mHelper.save(PreferenceKeys.root.serverConnectOption().getKey(), ServerConnectOptionStatus.connectMockAll.ordinal());
						} else {
							mHelper.save(PreferenceKeys.root.serverConnectOption().getKey(), ServerConnectOptionStatus.connectMockOnlyReceipt.ordinal());
						}

						// All six flags are saved from their checked state, even while disabled in
						// all-mock mode, so earlier choices survive a switch back to receipt-only.
						boolean isCoinChecked = coinButton.isChecked();
						mHelper.save(PreferenceKeys.root.coinReceipt().getKey(), isCoinChecked);
						boolean isSubChecked = subButton.isChecked();
						mHelper.save(PreferenceKeys.root.subReceipt().getKey(), isSubChecked);
						boolean isRestoreChecked = restoreButton.isChecked();
						mHelper.save(PreferenceKeys.root.restorationReceipt().getKey(), isRestoreChecked);
						boolean isDPointChecked = dPointButton.isChecked();
						mHelper.save(PreferenceKeys.root.dPoint().getKey(), isDPointChecked);
						boolean isDAccountChecked = dAccountButton.isChecked();
						mHelper.save(PreferenceKeys.root.dAccount().getKey(), isDAccountChecked);
						boolean isUserInfoChecked = userInfoButton.isChecked();
						mHelper.save(PreferenceKeys.root.userInfo().getKey(), isUserInfoChecked);

						// The localhost choice saves the literal "localhost", which the loading
						// step above treats the same as a missing value. Otherwise the typed text
						// is saved as it is, even if empty.
						if (connectionSetting.getCheckedRadioButtonId() == R.id.localhost) {
							mHelper.save(PreferenceKeys.root.serverAddress().getKey(), "localhost");
						} else {
							String serverAddress = serverAddressEditText.getText().toString();
							mHelper.save(PreferenceKeys.root.serverAddress().getKey(), serverAddress);
						}
						// AccessPoint.init() is called only after every value above has been
						// written.
						AccessPoint.init();
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, null).create();
		new DialogWrapper(mDialog).showDialogOn(getActivity());
	}

	/**
	 * 画面下にトーストを表示する。
	 *
	 * @param message 表示するメッセージ
	 */
	private void showToast(String message) {
		// The toast is skipped with a warning when there is no activity or it is finishing.
		// Otherwise it is posted to the UI thread, so callers on any thread can use this method.
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			Log.w("activity is null or finishing");
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The application instance is passed as the toast's context, not the activity.
				Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * WIFIダウンロード設定ダイアログ表示する
	 */
	private void showWifiDownloadSettingDialog() {
		// The same ON/OFF single-choice pattern as auto skip, backed by the Wi-Fi-only download
		// presenter.
		if (isShowingDialog()) {
			return;
		}

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		mDialogSelectLayout = ViewInflaterKt.inflateView(requireActivity(), R.layout.dialog_select, null);
		TextView portraitMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_portrait);
		portraitMessageTextView.setText(R.string.pref_message_setting_download_allowed_only_wifi);
		TextView landscapeMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_landscape);
		landscapeMessageTextView.setText(R.string.pref_message_setting_download_allowed_only_wifi);
		setMessageLayout(mDialogSelectLayout);

		final ListView listView = mDialogSelectLayout.findViewById(R.id.list);
		final String[] items = new String[]{
				getString(R.string.button_on), getString(R.string.button_off)};
		listView.setAdapter(new ArrayAdapter<String>(
				activity, R.layout.list_item_single_choice, items));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		boolean isDownloadAllowedOnlyWiFi = settingsDownloadAllowedOnlyWiFiPresenter.get();
		final int pre = isDownloadAllowedOnlyWiFi ? WIFI_DOWNLOAD_ON : WIFI_DOWNLOAD_OFF;
		listView.setItemChecked(pre, true);

		mDialog = new DialogBuilder(activity)
				.setTitle(R.string.pref_title_setting_download_allowed_only_wifi)
				.setView(mDialogSelectLayout)
				.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDisabledButton(DialogInterface.BUTTON_POSITIVE);
						mDialogSelectLayout = null;
						// The presenter is updated only on a real change. For example, opening on
						// OFF (1) and confirming OFF writes nothing, while picking ON (0) calls
						// update(true).
						if (pre != listView.getCheckedItemPosition()) {
							boolean currentSetting = listView.getCheckedItemPosition() == WIFI_DOWNLOAD_ON;
							settingsDownloadAllowedOnlyWiFiPresenter.update(currentSetting);
						}
					}
				}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialogSelectLayout = null;
					}
				}).create();
		new DialogWrapper(mDialog).showDialogOn(activity);
	}


	/**
	 * 表示中のダイアログ
	 */
	private AlertDialog mDialog;

	@Override
	public void hideIndicator() {
		// There is no activity to post to when it is null or finishing, so hiding is skipped with
		// a warning.
		if (getActivity() == null || getActivity().isFinishing()) {
			Log.w("activity is null or finishing");
			return;
		}
		// A null indicator means it was never shown or was already hidden, which makes repeated
		// hide calls harmless.
		if (mIndicatorView == null) {
			Log.w("indicator has been already hidden");
			return;
		}
		// The field is cleared inside the UI runnable, after hide(). Until that runnable runs,
		// showIndicator still sees the old indicator and returns early.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mIndicatorView.hide();
				mIndicatorView = null;
			}
		});
	}
	/**
	 * True only while an indicator object exists and reports itself as showing.
	 */
	public boolean isShowingIndicator() {
		return (mIndicatorView != null && mIndicatorView.isShowing());
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is non-null only while a choice dialog is open, because OK and Cancel clear
		// it. Rotating then moves the message between the portrait text view and the landscape
		// scroll view.
		if (mDialogSelectLayout != null) {
			setMessageLayout(mDialogSelectLayout);
		}
	}

	/**
	 * Left empty, because the XML is loaded in onCreateView instead, and only when no preference
	 * screen exists yet.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}

	/**
	 * 初回表示処理
	 */
	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// super.onCreateView builds the list view, and the preference screen is filled in
		// afterwards in this method.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The background color is resolved with the application's theme, not the activity's.
		view.setBackgroundColor(getResources().getColor(R.color.pref_header_text_background, MyApplication.getInstance().getTheme()));

		// This guard stops the XML from being added a second time when the view is recreated but
		// the screen is still attached.
		if (getPreferenceScreen() == null) {
			addPreferencesFromResource(R.xml.pref);
		}

		//Preferece
		//　アプリデータ削除
		Preference clearApplication = findPreference(KEY_CLEAR_APPLICATION);
		// Every entry below follows the same pattern: look it up, skip it if it is missing, attach
		// a listener that returns true to consume the click, and remove the reserved icon space.
		if (clearApplication != null) {
			clearApplication.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showClearApplicationConfirmDialog();
					return true;
				}
			});
			clearApplication.setIconSpaceReserved(false);
		}
		//　ダウンロードアニメ削除
		Preference deleteAnimeContents = findPreference(KEY_DELETE_ANIME_CONTENTS);
		if (deleteAnimeContents != null) {
			deleteAnimeContents.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showDeleteAnimeContentsConfirmDialog();
					return true;
				}
			});
			deleteAnimeContents.setIconSpaceReserved(false);
		}
		//　ダウンロード本削除
		final Preference deleteBookContents = findPreference(KEY_DELETE_BOOK_CONTENTS);
		if (deleteBookContents != null) {
			deleteBookContents.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showDeleteBookContentsConfirmDialog();
					return true;
				}
			});
			deleteBookContents.setIconSpaceReserved(false);
		}
		//　ストリーミング画質の設定
		final Preference settingStreamingQuality = findPreference(KEY_SETTING_STREAMING_QUALITY);
		// The two quality entries only get setVisible(true) here; no click listener is attached in
		// this class.
		if (settingStreamingQuality != null) {
			settingStreamingQuality.setVisible(true);
		}
		//　ダウンロード画質の設定
		final Preference settingDownloadQuality = findPreference(KEY_SETTING_DOWNLOAD_QUALITY);
		if (settingDownloadQuality != null) {
			settingDownloadQuality.setVisible(true);
		}
		//　バックグラウンド再生の設定
		final Preference settingBackgroundPlayback = findPreference(KEY_SETTING_BGPLAYBACK);
		if (settingBackgroundPlayback != null) {
			settingBackgroundPlayback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showBackgroundPlaybackSettingDialog();
					return true;
				}
			});
			settingBackgroundPlayback.setIconSpaceReserved(false);
		}

		//　自動スキップの設定
		final Preference settingAutoSkip = findPreference(KEY_SETTING_AUTO_SKIP);
		if (settingAutoSkip != null) {
			settingAutoSkip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showAutoSkipSettingDialog();
					return true;
				}
			});
			settingAutoSkip.setIconSpaceReserved(false);
		}

		// シリーズ設定
		final Preference settingSeriesDownload = findPreference(KEY_SERIES_DOWNLOAD_LIMIT_COUNT_SETTING);
		// The summary is filled from the stored count before the listener is attached, so it is
		// correct on first display.
		if (settingSeriesDownload != null) {
			// 初期値表示
			String summary = getString(R.string.pref_summary_anime_series_download_limit_count, String.valueOf(seriesDownloadLimitCountSettingPresenter.getSeriesDownloadLimitCount()));
			settingSeriesDownload.setSummary(summary);

			// ダイアログ表示アクション
			Preference.OnPreferenceClickListener onPreferenceClickListener = createOnPreferenceClickListener(settingSeriesDownload);
			settingSeriesDownload.setOnPreferenceClickListener(onPreferenceClickListener);
			settingSeriesDownload.setIconSpaceReserved(false);
		}

		//　プッシュ通知の設定
		final Preference settingPush = findPreference(KEY_SETTING_PUSH);
		// The click only asks the presenter. The dialog itself is opened later through
		// showPushSettingDialog in this class.
		if (settingPush != null) {
			settingPush.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					mPresenter.checkShowingPushSettingDialog();
					return true;
				}
			});
			settingPush.setIconSpaceReserved(false);
		}

		//　WIFI環境のみダウンロード
		final Preference settingWifiDownload = findPreference(KEY_SETTING_DOWNLOAD_ALLOWED_ONLY_WIFI);
		if (settingWifiDownload != null) {
			settingWifiDownload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showWifiDownloadSettingDialog();
					return true;
				}
			});
			settingWifiDownload.setIconSpaceReserved(false);
		}

        final Preference safemodeOff = findPreference(KEY_SAFEMODE_OFF);
		if (safemodeOff != null) {
			safemodeOff.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showChangeNormalModeDialog();
					return true;
				}
			});
			safemodeOff.setIconSpaceReserved(false);
		}
		// Exactly one of two entries is removed here: the safe-mode-off entry when no mode is
		// reserved, otherwise the debug license entry. The license entry is removed again
		// unconditionally below, which then finds nothing and does nothing.
		if (!OperatingModeHolder.Companion.isModeReserved()) {
			hidePreferenceMenu(KEY_SAFEMODE_OFF);
		} else {
			hidePreferenceMenu(KEY_DEBUG_DELETE_LICENSE);
		}

		//debug用 ライセンス削除
		final Preference debugDeleteLicense = findPreference(KEY_DEBUG_DELETE_LICENSE);
		if (debugDeleteLicense != null) {
			debugDeleteLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showClearLicenseConfirmDialog();
					return true;
				}
			});
			debugDeleteLicense.setIconSpaceReserved(false);
		}
		//debug用 クッキーの削除
		final Preference debugClearCookie = findPreference(KEY_DEBUG_CLEAR_COOKIE);
		if (debugClearCookie != null) {
			debugClearCookie.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					// Cookies are removed directly and no dialog or confirmation is shown.
					CookieHelper.removeAllCookies();
					return true;
				}

			});
			debugClearCookie.setIconSpaceReserved(false);
		}

		//debug用 ビットレート表示
		SwitchPreferenceCompat debugShowBitrate = findPreference(KEY_DEBUG_SHOW_BITRATE);
		if (debugShowBitrate != null) {
			debugShowBitrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
					// Only a Boolean is accepted. The static flag is updated and a toast shows the
					// new value. Returning false for any other type rejects the change, so the
					// stored switch value stays as it was.
					if (newValue instanceof Boolean) {
						sIsDisplayDebugEnabled = (Boolean) newValue;

						Toast.makeText(getActivity(), String.format(getString(R.string.toast_debug_show_status_message), newValue), Toast.LENGTH_SHORT).show();
						return true;
					}
					return false;
				}
			});
			debugShowBitrate.setIconSpaceReserved(false);
		}
		//debug用 HTTPUA変更ダイアログ
		final Preference debugEdiText_http_ua = findPreference(KEY_DEBUG_EDITTEXT_HTTP_UA);
		if (debugEdiText_http_ua != null) {
			debugEdiText_http_ua.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showDebugUaDialog(true);
					return true;
				}
			});
			debugEdiText_http_ua.setIconSpaceReserved(false);
		}
		//debug用 HTTPSUA変更ダイアログ
		final Preference debugEdiText_https_ua = findPreference(KEY_DEBUG_EDITTEXT_HTTPS_UA);
		if (debugEdiText_https_ua != null) {
			debugEdiText_https_ua.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showDebugUaDialog(false);
					return true;
				}
			});
			debugEdiText_https_ua.setIconSpaceReserved(false);
		}
		//debug用 アプリレビュー表示
		final Preference app_review = findPreference(KEY_DEBUG_APP_REVIEW);
		if (app_review != null) {
			// This is made visible here but removed further down with the other debug entries, so
			// it only stays on screen if that removal call is taken out.
			app_review.setVisible(true);
		}

		//debug用 DA CSDK利用可否設定
		final Preference debugDacsdkUsage = findPreference(KEY_DEBUG_DACSDK_USAGE);
		if (debugDacsdkUsage != null) {
			debugDacsdkUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showDACSDKUsageSettingDialog();
					return true;
				}
			});
			debugDacsdkUsage.setIconSpaceReserved(false);
		}
		//debug用 サーバ接続設定ダイアログ
		final Preference debugServerConnectOption = findPreference(KEY_DEBUG_SET_SERVER_ADDRESS);
		if (debugServerConnectOption != null) {
			debugServerConnectOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(@NonNull Preference preference) {
					showServerAddressSettingDialog();
					return true;
				}
			});
			debugServerConnectOption.setIconSpaceReserved(false);
		}

		//Feture Flagに従い表示を制限
		if (!mPresenter.isSeriesDownloadEnabled()) {
			// シリーズダウンロード
			hidePreferenceMenuAnimeSetting(KEY_SERIES_DOWNLOAD_LIMIT_COUNT_SETTING);
		}
		//debug用メニューを非表示にする
		hidePreferenceMenu(KEY_DEBUG_DELETE_LICENSE);
		// Listeners were attached above, but these debug entries are then removed from the
		// other-settings category, so none of them appears.
		hidePreferenceMenu(KEY_DEBUG_CLEAR_COOKIE);
		hidePreferenceMenu(KEY_DEBUG_SHOW_BITRATE);
		hidePreferenceMenu(KEY_DEBUG_EDITTEXT_HTTP_UA);
		hidePreferenceMenu(KEY_DEBUG_EDITTEXT_HTTPS_UA);
		hidePreferenceMenu(KEY_DEBUG_APP_REVIEW);
		hidePreferenceMenu(KEY_DEBUG_DACSDK_USAGE);
		// The server-address entry is the only debug entry kept, and only while the feature flag
		// is enabled.
		if (!FeatureFlags.instance.isEnabled()) {
			hidePreferenceMenu(KEY_DEBUG_SET_SERVER_ADDRESS);
		}
		// The presenter's onCreate runs last, after every entry has been bound or removed.
		mPresenter.onCreate();

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pause is forwarded to the presenter after the framework's own onPause.
		mPresenter.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resume is forwarded to the presenter after the framework's own onResume, mirroring
		// onPause.
		mPresenter.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cast requires the host to be an AppCompatActivity; any other activity throws
		// ClassCastException here.
		ContextUtils.showActionBarClose((AppCompatActivity) requireActivity(), getString(R.string.activity_settings));
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

		RecyclerView recyclerView = getListView();

		RecyclerView.ItemDecoration divider =
				new DividerItemDecoration(recyclerView.getContext(),
						new LinearLayoutManager(getActivity()).getOrientation());
		// A divider is added between rows. Its orientation comes from a new LinearLayoutManager,
		// which defaults to vertical.
		getListView().addItemDecoration(divider);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setPresenter(Object presenter) {
		// The presenter arrives as an Object and is cast here. Anything that is not a
		// SettingsContract.Presenter throws ClassCastException.
		mPresenter = (SettingsContract.Presenter) presenter;
	}

	@Override
	public void showAuthErrorDialog() {
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Unlike the other show methods, an open dialog is dismissed rather than blocking, so the
		// auth error always replaces it.
		if (isShowingDialog()) {
			mDialog.dismiss();
		}
		// The dialog is built by the presenter, and mDialog takes it over so later isShowingDialog
		// checks see it.
		final AlertDialog dialog = mPresenter.getAuthErrorDialog();
		mDialog = dialog;
		new DialogWrapper(dialog).showDialogOn(getActivity());
	}

	@Override
	public void showGettingPushSettingErrorToast() {
		// The error message is built from domain, category, reason and a string resource, then
		// shown through showToast.
		showToast(new ErrorMessage2(ErrorDomain.AppSettings, ErrorCategory3.NotificationAlert, ErrorReason2.PushInfoAcquisitionFailure, R.string.toast_push_get_fail_status_message).toMessage());
	}

	@Override
	public void showIndicator() {
		if (getActivity() == null || getActivity().isFinishing()) {
			Log.w("activity is null or finishing");
			return;
		}

		// A non-null indicator means one is already shown or about to be, so a second call only
		// logs and returns.
		if (mIndicatorView != null) {
			Log.w("indicator has been already shown");
			return;
		}

		final Activity activity = getActivity();
		// The indicator is created and stored on the calling thread and attached to the window's
		// decor view. Only show() is posted to the UI thread.
		mIndicatorView = IndicatorFactory.create(activity, (ViewGroup) activity.getWindow().getDecorView());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mIndicatorView.show();
			}
		});
	}

	@Override
	public void showOverlayLoginActivity() {
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			Log.w("activity is null or finishing, do nothing");
			return;
		}
		activity.runOnUiThread(() -> {
			Intent intent = new Intent(activity, OverlayLoginActivity.class);
			// SINGLE_TOP keeps a new login screen from being stacked on top of one already
			// running.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The result is delivered to the callback registered in the constructor, which turns
			// push on only for RESULT_OK.
			mSettingsNotificationLoginActivityResultLauncher.launch(intent);
		});
	}

	@Override
	public void showPushSettingDialog() {
		if (isShowingDialog()) {
			return;
		}

		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			Log.w("activity is null or finishing, do nothing");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View layout = ViewInflaterKt.inflateView(requireActivity(), R.layout.dialog_select, null);
				mDialogSelectLayout = layout;
				TextView portraitMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_portrait);
				portraitMessageTextView.setText(R.string.pref_message_setting_push);
				TextView landscapeMessageTextView = mDialogSelectLayout.findViewById(R.id.message_for_landscape);
				landscapeMessageTextView.setText(R.string.pref_message_setting_push);
				setMessageLayout(mDialogSelectLayout);
				final ListView listView = mDialogSelectLayout.findViewById(R.id.list);
				final String[] items = new String[]{
						getString(R.string.pref_button_setting_push_accept),
						getString(R.string.pref_button_setting_push_denial)};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.list_item_single_choice, items);
				listView.setAdapter(adapter);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// The setting has three states. ACCEPTED checks position 0, DENIED checks position
				// 1, and any other value leaves both items unchecked.
				switch (mPresenter.getAcceptPushSetting()) {
					case ACCEPTED:
						listView.setItemChecked(PUSH_ON, true);
						break;
					case DENIED:
						listView.setItemChecked(PUSH_OFF, true);
						break;
					default:
						// 未設定の場合、いずれも選択された状態にはしない。
						break;
				}
				// When the setting was never chosen, nothing is checked and this holds
				// ListView.INVALID_POSITION (-1). Any pick then counts as a change.
				final int previousCheckedItemPosition = listView.getCheckedItemPosition();

				mDialog = new DialogBuilder(activity).setTitle(R.string.pref_title_setting_push)
						.setView(mDialogSelectLayout)
						.setPositiveButton(com.ixvano.android.danimeapp.R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setDisabledButton(DialogInterface.BUTTON_POSITIVE);
								mDialogSelectLayout = null;
								final int checkedItemPosition = listView.getCheckedItemPosition();
								// Pressing OK with no item checked does nothing, which can only
								// happen when the setting was never chosen.
								if (checkedItemPosition == ListView.INVALID_POSITION) {
									Log.v("item is not checked, nothing to do");
								} else if (checkedItemPosition == previousCheckedItemPosition) {
									Log.v("setting is not changed, nothing to do");
								} else {
									boolean isPositiveWhenNoNeedAuth = listView.getCheckedItemPosition() == PUSH_ON;
									// Turning push on as a user who is not a login member goes
									// through SDK authentication instead of saving. Turning it
									// off, or turning it on as a login member, saves directly.
									if (isPositiveWhenNoNeedAuth && !MemberTypeUtil.isCurrentMemberTypeLoginMember(activity)) {
										// ログインしていないのでSDK認証したのち通知設定
										mPresenter.requestAuthBySDK();
									} else {
										// 選択された状態に更新
										mPresenter.settingAcceptPush(isPositiveWhenNoNeedAuth);
									}
								}
							}
						}).setNegativeButton(com.ixvano.android.danimeapp.R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDialogSelectLayout = null;
							}
						}).create();
				new DialogWrapper(mDialog).showDialogOn(activity);
			}
		});
	}

	@Override
	public void showSettingPushSettingErrorToast() {
		// The message is built the same way as the fetch-failure toast above, with a different
		// reason and string resource.
		showToast(new ErrorMessage2(ErrorDomain.AppSettings, ErrorCategory3.NotificationAlert, ErrorReason2.NotificationSettingChangeFailure, R.string.toast_push_update_fail_status_message).toMessage());
	}
}
