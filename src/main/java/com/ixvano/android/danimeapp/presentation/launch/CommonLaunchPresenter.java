/*
 * Answers the launch screen's questions about pending agreements and permissions, and runs the
 * startup sequence that ends by opening the store screen. Agreement and consent state lives in
 * preferences and is compared against fixed version numbers. onStartProcess runs its steps in
 * order and finally reaches the view's openStoreActivity.
 */
package com.ixvano.android.danimeapp.presentation.launch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.book.download.BookDownloadRestarter;
import com.ixvano.android.danimeapp.book.download.BookDownloadResumer;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.push.APLPushRequestManager;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import unnamed.OperatingModeHolder;

public class CommonLaunchPresenter implements LaunchContract.CommonPresenter {
    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;
    private final LaunchContract.CommonContractView mContractView;

    public CommonLaunchPresenter(@NonNull final Context context, @NonNull final LaunchContract.CommonContractView contractView) {
        mContext = context;
        mContractView = contractView;
        mPreferenceHelper = new PreferenceHelper(context);
    }

    @Override
    public boolean hasAgreedCurrentAPP() {
        // A missing key loads as -1 and so counts as not agreed; only the exact stored value 8
        // passes.
        int agreedAPPVersion = mPreferenceHelper.loadInt("agreedAPPVersion", -1);
        return agreedAPPVersion == 8;
    }

    // Android13以降は通知の許可が必要
    @Override
    public boolean needNotificationPermission() {
        // SDKバージョンチェック
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the POST_NOTIFICATIONS runtime permission does not exist, so no prompt
            // is needed.
            return false;
        }
        // 許可されている場合はreturn
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // 既に同意している場合はreturn
        int agreedPermissionVersion = mPreferenceHelper.loadInt("agreedNotificationPermissionVersion", -1);
        // True when the stored version is anything but 2, including the -1 default when the key
        // was never written.
        return  agreedPermissionVersion != 2;
    }

    // オーバーレイパーミッションが許可されているか
    @Override
    public boolean needOverlayPermission() {
        // オーバーレイ許可されている場合
        if (Settings.canDrawOverlays(mContext)) {
            return false;
        }
        // 既に同意している場合
        int agreedPermissionVersion = mPreferenceHelper.loadInt("agreedPermissionVersion", -1);
        // Same pattern as the notification check, with its own key and the value 1.
        return  agreedPermissionVersion != 1;
    }

    @Override
    public void onStartProcess() {
        // Order matters: the store screen opens last, from checkPushAgreementStateSynced, after
        // every earlier step has run on this thread.
        sendAdEventFirstStart();
        revokeProvisioningIfNeededByNeoUpdate();
        new BookDownloadRestarter().restartPendingDeletes();
        new BookDownloadResumer().resumeDownloads();
        checkPushAgreementStateSynced();
    }

    private void sendAdEventFirstStart() {
        // 初回起動時に「first_start」計測イベントの送信
        if(!new PreferenceHelper(mContext).contains("adAgreedFirstStart")) {
            new PreferenceHelper(mContext).save("adAgreedFirstStart", true);
            MyApplication.getInstance().getAdvertisementManager().sendEvent("first_start", null);
        }
    }

    private void revokeProvisioningIfNeededByNeoUpdate() {
        PreferenceHelper helper = new PreferenceHelper(mContext);
        // One-time step: once the flag is saved, later launches return here.
        if(helper.loadBoolean("isProvisioningRevoked", false)) {
            return;
        }
        if (!OperatingModeHolder.Companion.isModeReserved()) {
            LicenseManager.getInstance(mContext).revokeProvisioning();
        }
        // Saved even when reserved mode skipped the revoke, so such an install never revokes on a
        // later launch.
        new PreferenceHelper(mContext).save("isProvisioningRevoked", true);
    }

    private void checkPushAgreementStateSynced(){
        APLPushRequestManager manager = APLPushRequestManager.getInstance();
        if (manager.isPushAgreementStateSyncNeeded(mContext)) {
            // 状態同期
            manager.syncPushAgreementState(mContext);
        }
        // Called whether or not a sync was needed.
        showStoreActivity();
    }

    private void showStoreActivity() {
        sendErrorLogs();
        MyApplication.getInstance().setFirstStoreActivityCreated();
        // Error logs are resent and the first-store-activity marker is set before the view
        // navigates.
        mContractView.openStoreActivity();
    }

    private void sendErrorLogs() {
        MyApplication.getInstance().getErrorLogManager().resend();
    }
}
