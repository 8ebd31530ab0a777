/*
 * Receives Firebase Cloud Messaging callbacks. Each data message becomes a Payload, which checks
 * and collects its fields, optionally downloads an icon image, and passes the result to a
 * PushNotifier that posts the notification. A new token is handed to APLPushRequestManager. Both
 * callbacks return at once while the reserved operating mode is active. Payload.parse must run
 * before showNotification, because the notifier is filled from the fields that parse sets.
 */
package com.ixvano.android.danimeapp.push;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;

import java.util.Date;
import java.util.Map;

import unnamed.OperatingModeHolder;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (OperatingModeHolder.Companion.isModeReserved()) {
            return;
        }

        Log.v("received message. from=" + remoteMessage.getFrom() + ", data=" + remoteMessage.getData());
        // Any exception from parsing, the icon download or posting is only logged. A message
        // missing msg_title or msg_text therefore shows no notification and does not escape the
        // service.
        try {
            // Payload is an inner class, so it is created from the service instance, which also
            // serves as its Context.
            Payload payload = new Payload(this);
            payload.parse(remoteMessage.getData());
            payload.showNotification();
        } catch (Exception e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        if (OperatingModeHolder.Companion.isModeReserved()) {
            return;
        }

        Log.v("onNewToken: " + token);
        //atokenのアプアップデート処理を入れる
        APLPushRequestManager.getInstance().updateRegistrationId(this, token);
    }

    /**
     * ペイロード.
     */
    public class Payload {
        private static final int HTTP_MAX_REDIRECTS = 10;
        /**
         * 60 * 1000 = 60000 ms, the timeout for the icon download, which runs on the thread
         * handling the message.
         */
        private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000; // 1分
        private final Context mContext;
        private final PushNotifier mNotifier;

        private String mTitle;      // Title
        private String mText;       // Text
        private String mTickerText; // TickerText

        private String mNotifyUri;

        private String mTime;       // Time
        private byte[] mIcon;
        private String mXAplMsgId;

        public Payload(Context context) {
            mContext = context;
            mNotifier = new PushNotifier(mContext);
        }

        /**
         * msg_title and msg_text are required and throw when null or empty. tickerText falls back
         * to the title and imageUri is optional. key1 and xAPL_msg_id are taken as they are and
         * may be null.
         */
        public void parse(Map<String, String> map) {
            mTitle = map.get("msg_title");
            if (TextUtils.isEmpty(mTitle)) {
                throw new RuntimeException("payload required error. msg_title is none.");
            }

            // The shown time is the device clock at receipt, formatted by the user's 12/24-hour
            // setting. The payload carries no time.
            mTime = DateFormat.getTimeFormat(mContext).format(new Date());

            mText = map.get("msg_text");
            if (TextUtils.isEmpty(mText)) {
                throw new RuntimeException("payload required error. msg_text is none.");
            }

            mTickerText = map.get("tickerText");
            if (TextUtils.isEmpty(mTickerText)) {
                mTickerText = mTitle;
            }

            String imageUri = map.get("imageUri");
            if (!TextUtils.isEmpty(imageUri)) {
                // The download is synchronous. On failure or an empty body mIcon stays null, and
                // the notifier falls back to the bundled icon.
                mIcon = downloadImage(mContext, imageUri);
            }

            mNotifyUri = map.get("key1");
            mXAplMsgId = map.get("xAPL_msg_id");
        }

        private void showNotification() {
            mNotifier.setParam(mTitle, mTime, mText, mTickerText, mIcon, mNotifyUri, mXAplMsgId);
            mNotifier.update();
        }

        /**
         * Returns the body only for an OK response with at least one byte and null otherwise, so
         * the caller never receives an empty array.
         */
        private byte[] downloadImage(Context context, String url) {
            HttpClient client = new HttpClient(context);
            client.setMethod(HttpClient.METHOD_GET);
            client.setTimeout(SOCKET_OPERATION_TIMEOUT);
            client.setHttpMaxRedirects(HTTP_MAX_REDIRECTS);

            HttpClient.Response response = client.request(url, "binary/data");
            if (response.isOK()) {
                byte[] body = response.getBody();
                if (body == null || body.length < 1) {
                    Log.w("icon download succeed. but icon is empty.");
                    return null;
                }
                Log.v("icon download succeed.");
                return body;
            } else {
                Log.w("icon download failed. status=" + response.getStatusCode());
            }
            return null;
        }

    }

}
