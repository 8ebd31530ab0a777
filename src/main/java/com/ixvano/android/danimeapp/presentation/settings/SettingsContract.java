/*
 * Defines the settings screen's two sides. The view shows a busy indicator, the push-setting
 * dialog, error toasts, an auth error dialog and an overlay login screen. The presenter owns the
 * settings logic and reports results back through those view calls, and it is attached to the view
 * through the setPresenter call inherited from BaseView.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import android.app.AlertDialog;

import com.ixvano.android.danimeapp.presentation.BaseView;
import com.ixvano.android.danimeapp.push.APLPushRequestManager;

public interface SettingsContract {

    interface ContractView extends BaseView<Presenter> {
        void showIndicator();
        void hideIndicator();
        void showPushSettingDialog();
        void showGettingPushSettingErrorToast();
        void showSettingPushSettingErrorToast();
        void showAuthErrorDialog();
        void showOverlayLoginActivity();
    }

    interface Presenter {
        void onCreate();
        void onResume();
        void onPause();
        void changeNormalMode();
        void notifyUUIDWithRecreate();
        void clearApplication();
        void clearDownloadData();
        void deleteLicense();
        /**
         * Returns the login manager's dialog rather than showing it, so the view decides when to
         * display it.
         */
        AlertDialog getAuthErrorDialog();
        void requestAuthBySDK();
        void checkShowingPushSettingDialog();
        boolean canDrawOverlay();
        boolean getBackgroundPlaybackSetting();
        void settingBackgroundPlayback(boolean setting);
        /**
         * Three states rather than a boolean, because "no choice stored yet" (UNREGISTERED) is
         * kept apart from ACCEPTED and DENIED.
         */
        APLPushRequestManager.PushAgreementState getAcceptPushSetting();
        void settingAcceptPush(boolean setting);
        boolean isSeriesDownloadEnabled();
        void sendFAChangeSetting();
        void resetUserData();
    }
}
