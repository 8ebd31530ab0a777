/*
 * Runs the settings screen's actions. It reads and writes local preferences through
 * PreferenceHelper, registers the push agreement with APLPushRequestManager, drives login and
 * logout through LoginManager, and wipes downloads, DRM licenses and application data.
 * Asynchronous steps report through listeners, and every callback that follows a showIndicator
 * call hides the indicator before showing a result. The reset flow chains logout (when logged in),
 * then clearApplication, then notifyUUIDWithRecreate. deleteLicense requires the context to be an
 * Activity, and login from the logged-out state requires it to be a LoginResultReceiveActivity.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.LoginResultReceiveActivity;
import com.ixvano.android.danimeapp.component.CustomStoreWebView;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.downloads.AnimeDownloadDispatcher;
import com.ixvano.android.danimeapp.downloads.CompleteDownloadNotifier;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadController;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.store.WebViewUUIDNotification;
import com.ixvano.android.danimeapp.push.APLPushRequestManager;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import ini.dcm.mediaplayer.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import unnamed.AnimationSettings;
import unnamed.SafeModeSwitcher;
import unnamed.LoginManager;
import unnamed.ImageLoader;
import unnamed.BadgeHub;

public class SettingsPresenter implements SettingsContract.Presenter {
    private final Context mContext;
    private final SettingsContract.ContractView mContractView;
    private final LoginManager mLoginManager;
    /**
     * Web view shared through MyApplication; login results and auth errors load their URLs into it
     * rather than into a screen-local view.
     */
    private final CustomStoreWebView mWebView;
    private final PreferenceHelper mHelper;

    public SettingsPresenter(@NonNull Context context,
                             @NonNull SettingsContract.ContractView view) {
        mContext = context;
        mContractView = view;
        // The presenter hands itself to the view before mHelper, mWebView and mLoginManager are
        // assigned, so a view that calls back into the presenter from setPresenter would find
        // those fields still null.
        mContractView.setPresenter(this);
        mHelper = new PreferenceHelper(context);
        mWebView = MyApplication.getInstance().getWebView();
        mLoginManager = new LoginManager();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {
        // Sent on every resume, so returning to settings from another screen is counted again.
        new AnalyticsTracker().sendSettingsScreen();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void changeNormalMode() {
        SafeModeSwitcher.INSTANCE.switchToNormalMode();
    }

    @Override
    public void notifyUUIDWithRecreate() {
        try {
            // Failures are logged and swallowed so that resetUserData, which calls this last,
            // never throws out of its logout callback.
            WebViewUUIDNotification.INSTANCE.notifyUUIDWithRecreate();
        } catch (Exception e) {
            Log.e("notifyUUIDWithRecreate failed.", e);
        }
    }

    @Override
    public void clearApplication() {
        if (MyApplication.isInLockTaskMode(mContext)) {
            // block clearing if the app is running in lock task mode
            return;
        }
        // The analytics hooks bracket the wipe: beforeClearApplicationData runs first and
        // afterClearApplicationData runs after. The user data reset and license clearing follow,
        // and finishApplication is the final step once every store has been cleared.
        BookUserDataInitializer bookUserDataInitializer = new BookUserDataInitializer();
        new AnalyticsTracker().beforeClearApplicationData();
        MyApplication.getInstance().clearApplicationData();
        new AnalyticsTracker().afterClearApplicationData();
        bookUserDataInitializer.reset();
        LicenseManager.getInstance(mContext.getApplicationContext()).clear();
        MyApplication.finishApplication();
    }

    @Override
    public void clearDownloadData() {
        // Clears badges, cached images and files, then cancels the running download and its
        // completion notifications before deleteAllDownload removes the download records.
        BadgeHub.Companion.getInstance().clearAll();
        ImageLoader.getInstance().deleteAll(mContext);
        ContextUtils.deleteAllFilesWithoutPart(mContext);
        AnimeDownloadDispatcher.Companion.cancelDownload();
        new CompleteDownloadNotifier(MyApplication.getInstance()).cancelAll();
        AnimeDownloadController animeDownloadController = new AnimeDownloadController(mContext);
        animeDownloadController.deleteAllDownload();
    }

    @Override
    public void deleteLicense() {
        // Both ID lists are copied out and the cursors are closed by try-with-resources before the
        // asynchronous batch starts, so the callback works only on these lists. A null cursor or
        // an empty table leaves a list empty.
        ContentResolver resolver = mContext.getContentResolver();
        List<String> mpdUrls = new ArrayList<>();
        try (Cursor cursor = resolver.query(Downloads.CONTENT_URI, new String[]{"mpd_url"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mpdUrls.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        List<String> contentIds = new ArrayList<>();
        try (Cursor cursor = resolver.query(Contents.CONTENT_URI, new String[]{"content_id"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    contentIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        // The callback is registered before executeBatch so the completion cannot be missed. It
        // removes itself on its first notification, so later batches do not repeat this cleanup.
        LicenseManager.getInstance(mContext).addBatchCallback(new LicenseManager.BatchLicenseCallback() {
            @Override
            public void notifyLicenseComplete(LicenseManager.LicenseResult result) {
                LicenseManager.getInstance(mContext).removeBatchCallback(this);
                // Only on success are local licenses removed. Each download is matched by its mpd
                // URL, and each content item by the path of its local MPD file from
                // getMpdFilePath. Matching rows get license_expiration_date set to 0. On failure
                // the tables stay untouched and only the failure toast appears.
                if (result.isOK()) {
                    for (String mpdUrl : mpdUrls) {
                        String[] mpdUrlArgs = {mpdUrl};
                        MediaPlayer.removeLicense(mContext, mpdUrl);
                        ContentValues values = new ContentValues();
                        values.put("license_expiration_date", 0L);
                        resolver.update(Downloads.CONTENT_URI, values, "mpd_url=?", mpdUrlArgs);
                    }
                    for (String contentId : contentIds) {
                        String[] contentIdArgs = {contentId};
                        MediaPlayer.removeLicense(mContext, ContextUtils.getMpdFilePath(mContext, contentId).getAbsolutePath());
                        ContentValues values = new ContentValues();
                        values.put("license_expiration_date", 0L);
                        resolver.update(Contents.CONTENT_URI, values, "content_id=?", contentIdArgs);
                    }
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isOK()) {
                            Toast.makeText(MyApplication.getInstance(), R.string.toast_delete_license_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MyApplication.getInstance(), R.string.toast_delete_license_failure, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // Only the content IDs are sent to the batch; the mpd URL list is used solely in the local
        // cleanup above.
        LicenseManager.getInstance(mContext).executeBatch(contentIds);
    }

    @Override
    public AlertDialog getAuthErrorDialog() {
        return mLoginManager.createAuthErrorDialog(mContext);
    }

    @Override
    public void requestAuthBySDK() {
        // The same login URL serves both paths: it is loaded directly when already logged in, and
        // otherwise it is the target passed to requestLogin.
        final String url = AccessPoint.getUrl(R.id.url_login);
        if (LoginManager.isLoggedIn(mContext)) {
            settingAcceptPush(true);
            mWebView.loadUrl(url);
        } else {
            // Login results can only be delivered to a LoginResultReceiveActivity. Any other
            // context makes this return silently, before the indicator is shown.
            if (!(mContext instanceof LoginResultReceiveActivity)) {
                return;
            }
            mContractView.showIndicator();
            // The lambdas return Unit.INSTANCE because requestLogin takes Kotlin function types.
            // On success, the push agreement is registered as accepted and the returned loginUrl
            // is loaded, unless an overlay login is required.
            mLoginManager.requestLogin(url, false, (LoginResultReceiveActivity) mContext, loginUrl -> {
                mContractView.hideIndicator();
                if (mLoginManager.isOverlayLoginRequired()) {
                    // show Activity for overlay
                    mContractView.showOverlayLoginActivity();
                } else {
                    settingAcceptPush(true);
                    mWebView.loadUrl(loginUrl);
                }
                return Unit.INSTANCE;
            }, () -> {
                // On an auth error, the dialog is shown and the web view falls back to the top
                // URL. Any other failure only hides the indicator.
                mContractView.hideIndicator();
                if (mLoginManager.isAuthError()) {
                    mContractView.showAuthErrorDialog();
                    mWebView.loadUrl(AccessPoint.getTopUrl());
                }
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void checkShowingPushSettingDialog() {
        // The dialog opens at once if a stored choice ("push_accept") or the fetched marker
        // ("isSetPushAccept") exists. Otherwise the state is fetched first, and the dialog opens
        // only if that fetch succeeds.
        if (mHelper.contains("push_accept")) {
            Log.v("push agreement setting exists, show dialog");
            mContractView.showPushSettingDialog();
        } else if (mHelper.contains("isSetPushAccept")) {
            Log.v("push agreement setting has been fetched, show dialog");
            mContractView.showPushSettingDialog();
        } else {
            Log.v("push agreement setting has not been fetched, try again");
            mContractView.showIndicator();
            APLPushRequestManager.getInstance().getPushAgreementState(mContext, new APLPushRequestManager.PushAgreementListener() {
                @Override
                public void onFetched(APLPushRequestManager.PushAgreementState state) {
                    mContractView.hideIndicator();
                    mContractView.showPushSettingDialog();
                }

                @Override
                public void onFailure() {
                    mContractView.hideIndicator();
                    mContractView.showGettingPushSettingErrorToast();
                }
            });
        }
    }

    @Override
    public boolean canDrawOverlay() {
        return Settings.canDrawOverlays(mContext);
    }

    @Override
    public boolean getBackgroundPlaybackSetting() {
        // Defaults to true, but without overlay permission the result is forced to false and
        // saved. For example, with true stored and the permission revoked, this returns false and
        // stores false. After the permission is granted again, the setting stays false until the
        // user changes it.
        boolean result = true;

        if (canDrawOverlay()) {
            result = mHelper.loadBoolean("bgplayback", result);
        } else {
            result = false;
            mHelper.save("bgplayback", result);
        }
        return result;
    }

    @Override
    public void settingBackgroundPlayback(boolean setting) {
        // Saves without checking overlay permission; the next getBackgroundPlaybackSetting call
        // overrides the value to false if the permission is missing.
        mHelper.save("bgplayback", setting);
    }

    @Override
    public APLPushRequestManager.PushAgreementState getAcceptPushSetting() {
        // A missing key means the user never chose, so UNREGISTERED is returned. Otherwise the
        // stored boolean maps to ACCEPTED or DENIED.
        if (!mHelper.contains("push_accept")) {
            return APLPushRequestManager.PushAgreementState.UNREGISTERED;
        }
        boolean isPushAgree = mHelper.loadBoolean("push_accept");
        if (isPushAgree) {
            return APLPushRequestManager.PushAgreementState.ACCEPTED;
        } else {
            return APLPushRequestManager.PushAgreementState.DENIED;
        }
    }

    @Override
    public void settingAcceptPush(boolean setting) {
        mContractView.showIndicator();
        APLPushRequestManager.getInstance().registerPushAgreementState(mContext, setting, new APLPushRequestManager.RegistResultListener() {
            @Override
            public void onSuccess() {
                mContractView.hideIndicator();
            }

            @Override
            public void onFailure(APLPushRequestManager.FailureReason reason) {
                mContractView.hideIndicator();
                // INVALID_COOKIE failures are only logged; every other reason shows the error
                // toast.
                if (reason == APLPushRequestManager.FailureReason.INVALID_COOKIE) {
                    Log.v("registration failed but doesn't show toast because reason is INVALID_COOKIE");
                } else {
                    mContractView.showSettingPushSettingErrorToast();
                }
            }
        });
    }

    @Override
    public boolean isSeriesDownloadEnabled() {
        return AnimationSettings.Companion.getInstance().isSeriesDownloadEnabled();
    }

    @Override
    public void sendFAChangeSetting() {
        // bgplayback is stored as a boolean; bgplay_state is sent as "1" or "0".
        String bgplayState = mHelper.loadBoolean("bgplayback", true) ? "1" : "0";
        // With no stored bgplayback value, the default true is used, so a user who never changed
        // the setting is reported as "1".
        new AnalyticsTracker().sendChangeSetting(bgplayState);
    }

    @Override
    public void resetUserData() {
        // When logged in, the analytics event, clearing and UUID notification run inside the
        // logout callback, after logout completes. Otherwise they run immediately. In lock task
        // mode clearApplication returns early, but notifyUUIDWithRecreate still runs.
        if (LoginManager.isLoggedIn(mContext)) {
            mContractView.showIndicator();
            mLoginManager.logout(() -> {
                mContractView.hideIndicator();
                new AnalyticsTracker().sendResetUserData();
                clearApplication();
                notifyUUIDWithRecreate();
                return Unit.INSTANCE;
            });
        } else {
            new AnalyticsTracker().sendResetUserData();
            clearApplication();
            notifyUUIDWithRecreate();
        }
    }
}
