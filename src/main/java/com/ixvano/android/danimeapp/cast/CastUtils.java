/*
 * Static helpers around Google Play Services and the Cast framework. They check Play Services
 * availability and show a localized error dialog for it, create or fetch the shared CastContext,
 * choose which cast device ID to report for a cast state, and end the current cast session on the
 * main thread. The class keeps no state of its own.
 */
package com.ixvano.android.danimeapp.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.DialogWrapper;

import java.util.concurrent.Executors;

/**
 * Cast に関する機能を定義する Utilities クラスです。
 */
public class CastUtils {

    /**
     * Google Play Services が利用可能かを返します。
     */
    public static boolean canUsePlayServices(Context context) {
        return getPlayServicesStatus(context) == ConnectionResult.SUCCESS;
    }

    /**
     * CastContext を生成します。
     *
     * @param context コンテキスト
     */
    public static Task<CastContext> generateCastContext(Context context) {
        // Each call creates a new single-thread executor for the asynchronous lookup. The returned
        // Task completes with the shared context.
        return CastContext.getSharedInstance(context, Executors.newSingleThreadExecutor());
    }

    /**
     * キャストの状態に応じたキャストデバイスIDを返します。
     *
     * @param castState    キャストの状態
     * @param castDeviceId キャストデバイスID
     */
    public static String getDecidedCastDeviceIdByState(int castState, String castDeviceId) {
        // NO_DEVICES_AVAILABLE gives the literal string "NULL" and CONNECTED gives the passed ID.
        // Any other state, such as CONNECTING, gives an empty string.
        switch (castState) {
            case CastState.NO_DEVICES_AVAILABLE:
                return "NULL";
            case CastState.CONNECTED:
                return castDeviceId;
        }
        return "";
    }

    /**
     * Google Play Services のエラーダイアログを表示します。
     */
    public static void showPlayServicesErrorDialog(Activity activity) {
        // The status is read again here rather than passed in, so the dialog reflects the current
        // state.
        int errorCode = getPlayServicesStatus(activity);
        String dialogMessage = "";
        int dialogTitle;

        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                dialogMessage =
                        activity.getString(R.string.dialog_message_google_play_service_missing);
                dialogTitle = R.string.dialog_title_google_play_service_missing;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                dialogMessage =
                        activity.getString(
                                R.string
                                        .dialog_message_google_play_service_version_update_required);
                dialogTitle =
                        R.string
                                .dialog_title_google_play_service_version_update_required;
                break;
            case ConnectionResult.SERVICE_DISABLED:
                dialogMessage =
                        activity.getString(R.string.dialog_message_google_play_service_disabled);
                dialogTitle = R.string.dialog_title_google_play_service_disabled;
                break;
            case ConnectionResult.SERVICE_UPDATING:
                dialogMessage =
                        activity.getString(R.string.dialog_message_google_play_service_updating);
                dialogTitle = R.string.dialog_title_google_play_service_updating;
                break;
            // Any other code, including SUCCESS, shows no dialog.
            default:
                return;
        }

        // Uses request code 0. The library's dialog is kept, but its title and message are
        // replaced with the app's own strings. If getErrorDialog returns null, nothing is shown.
        AlertDialog dialog = (AlertDialog)
                GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 0);
        if (dialog != null) {
            dialog.setMessage(dialogMessage);
            dialog.setTitle(dialogTitle);
            new DialogWrapper(dialog).showDialogOn(activity);
        }
    }

    /**
     * Google play servicesの状態取得を行う。
     */
    public static int getPlayServicesStatus(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(context);
    }

    /**
     * 共有の CastContext を取得します。
     */
    public static CastContext getCastContext() {
        // stopCast checks the result for null before using it.
        return CastContext.getSharedInstance();
    }

    /**
     * 現在のキャストセッションを終了します。
     */
    public static void stopCast() {
        // Posted to the main looper, so stopCast can be called from any thread. Passing true asks
        // the framework to stop the receiver application, not only to disconnect.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CastContext castContext = CastUtils.getCastContext();
                if (castContext != null) {
                    SessionManager sessionManager = castContext.getSessionManager();
                    sessionManager.endCurrentSession(true);
                }
            }
        });
    }

}
