/*
 * Handles taps on push notifications, which arrive as broadcasts from the pending intent
 * PushNotifier builds. A non-empty URI is opened in the app's WebView through a custom scheme
 * link; otherwise LaunchActivity starts. Afterwards the opening is reported to
 * APLPushRequestManager when the message id and the receipt time came along. Nothing happens while
 * the reserved operating mode is active.
 */
package com.ixvano.android.danimeapp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvano.android.danimeapp.activity.LaunchActivity;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.HttpUtils;

import unnamed.OperatingModeHolder;

public class PushReceiver extends BroadcastReceiver {
    static final String EXTRA_NOTIFY_URI        = "EXTRA_NOTIFY_URI";
    static final String EXTRA_X_APL_MSG_ID      = "EXTRA_X_APL_MSG_ID";
    static final String EXTRA_RECEIVED_DATE     = "EXTRA_RECEIVED_DATE";

    /**
     * The URL is encoded before it is appended as the url query parameter, so its own ? and &
     * characters do not split the outer URI.
     */
    private Uri generatedThrowUrI(String inputUrl) {
        // 通知のURLをアプリ内WebViewで開くためのスキームURIに変換する
        return Uri.parse("danimestore://openWebView?url=" + HttpUtils.encodeUrl(inputUrl, true));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (OperatingModeHolder.Companion.isModeReserved()) {
            return;
        }

        if (intent.hasExtra(EXTRA_NOTIFY_URI)) {
            String notifyUrl = intent.getStringExtra(EXTRA_NOTIFY_URI);
            Log.v("onReceive. notifyUrl=" + notifyUrl);

            Intent broadcastIntent;
            if (!TextUtils.isEmpty(notifyUrl)) {
                broadcastIntent = new Intent(Intent.ACTION_VIEW, generatedThrowUrI(notifyUrl));
            } else {
                broadcastIntent = new Intent(context, LaunchActivity.class);
            }
            // Needed because a receiver's Context is not an Activity.
            broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(broadcastIntent);

            requestOpeningResult(context, intent);
        }
    }

    /**
     * Reports only when both extras exist, the id is non-empty and the time is positive. A missing
     * time reads as 0 and is skipped.
     */
    private void requestOpeningResult(Context context, Intent intent)  {
        // APLの仕様"リモート通知の開封報告api"の要件の実装。
        if(intent.hasExtra(EXTRA_X_APL_MSG_ID) && intent.hasExtra(EXTRA_RECEIVED_DATE)) {
            long receivedDate  = intent.getLongExtra(EXTRA_RECEIVED_DATE, 0);
            String xAplMsgId = intent.getStringExtra(EXTRA_X_APL_MSG_ID);
            if(TextUtils.isEmpty(xAplMsgId) || receivedDate <= 0) {
                return;
            }

            // The outcome is only logged, and a failed report is not retried here.
            APLPushRequestManager.getInstance().notifyPushOpened(context, xAplMsgId, receivedDate, new APLPushRequestManager.ResultListener() {
                @Override
                public void onSuccess() {
                    Log.v("succeeded");
                }

                @Override
                public void onFailure() {
                    Log.v("failed");
                }
            });
        }
    }
}
