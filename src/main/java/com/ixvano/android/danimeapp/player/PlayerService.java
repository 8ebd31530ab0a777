/*
 * Keeps playback running as a foreground service with a playback notification, and sends an
 * analytics alert when it cannot be moved to the foreground. Both onCreate and onStartCommand
 * build the notification through PlaybackNotifier. They hand it to ForegroundServiceStarter with a
 * fallback that sends the alert. Clients bind to reach the service instance through LocalBinder;
 * unbinding stops ResumeManager, cancels the notification and stops the service. onCreate must set
 * mPlaybackNotifier before the first promotion, because every promotion reads it.
 */
package com.ixvano.android.danimeapp.player;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import unnamed.AlertInfo;
import unnamed.ForegroundServiceStarter;

/**
 * 再生処理サービス
 */
public class PlayerService extends Service {

    public static final String EXTRA_INFO1 = "extra_info1";

    public static final String EXTRA_INFO2 = "extra_info2";

    public static final String EXTRA_CALLBACK = "extra_callback";

    public static final String PLAYBACK_STATE = "playback_state";

    /**
     * Shared across calls; onStartCommand reads its restriction state after promotion and then
     * calls clearRestriction before returning.
     */
    private final ForegroundServiceStarter mForegroundServiceEnabler = new ForegroundServiceStarter();

    /**
     * Has three roles: the notification state in onCreate, the default when the PLAYBACK_STATE
     * extra is absent, and the result code sent to the caller's ResultReceiver.
     */
    private static final int START_FOREGROUND_RESULT_FAIL = 0;

    private PlaybackNotifier mPlaybackNotifier;

    private void executeStartForeground(int state, @NonNull Function0<Unit> fallback) {
        // Below Android 14 the type stays 0; from Android 14 the media-playback and
        // connected-device types are declared together.
        int serviceType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        }
        // The id 2 here is also the id cancelled in onUnbind, so the two must change together.
        mForegroundServiceEnabler.startForegroundSafely(this, 2,
                mPlaybackNotifier.createNotification(state), serviceType, fallback);
    }

    private void sendFAAlertErrorCannotStartServiceFromBG(@Nullable String info1, @Nullable String info2) {
        AnalyticsTracker faTracker = new AnalyticsTracker();
        // Only the two strings are filled; the other two fields are passed as null.
        AlertInfo alert = new AlertInfo(info1, info2, null, null);
        faTracker.send(alert, "C100-5");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        mPlaybackNotifier = new PlaybackNotifier(this);
        // No intent is available here, so the fallback alert carries null info values.
        executeStartForeground(START_FOREGROUND_RESULT_FAIL,() -> {
            sendFAAlertErrorCannotStartServiceFromBG(null, null);
            return Unit.INSTANCE;
        });
        super.onCreate();
        // super.onCreate()の後にも再度フォアグラウンド化を行う
        executeStartForeground(START_FOREGROUND_RESULT_FAIL, () -> {
            sendFAAlertErrorCannotStartServiceFromBG(null, null);
            return Unit.INSTANCE;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is replaced with an empty one, so every extra below reads as null or its
        // default.
        Intent argument = intent != null ? intent : new Intent();
        String info1 = argument.getStringExtra(EXTRA_INFO1);
        String info2 = argument.getStringExtra(EXTRA_INFO2);
        ResultReceiver callback;
        // The class-typed getParcelableExtra overload exists only from API 33; older releases use
        // the untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            callback = argument.getParcelableExtra(EXTRA_CALLBACK, ResultReceiver.class);
        } else {
            callback = argument.getParcelableExtra(EXTRA_CALLBACK);
        }

        if (mForegroundServiceEnabler.isRestricted()) {
            sendFAAlertErrorCannotStartServiceFromBG(info1, info2);
        }
        int state = argument.getIntExtra(PLAYBACK_STATE,
                START_FOREGROUND_RESULT_FAIL);
        executeStartForeground(state,() -> {
            sendFAAlertErrorCannotStartServiceFromBG(info1, info2);
            return Unit.INSTANCE;
        });
        // Checked after promotion, so a restriction met during this call is reported; the caller
        // gets result code 0 with no bundle.
        if (mForegroundServiceEnabler.isRestricted() && callback != null) {
            callback.send(START_FOREGROUND_RESULT_FAIL, null);
        }
        mForegroundServiceEnabler.clearRestriction();
        // The system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Ending the binding also ends resume reporting, which sends a stop resume for the current
        // session.
        ResumeManager.getInstance().stop();
        mPlaybackNotifier.cancel(null, 2);
        stopSelf();
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * ローカルバインダ
     */
    public class LocalBinder extends Binder {

        /**
         * サービスのインスタンスを取得する
         */
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
