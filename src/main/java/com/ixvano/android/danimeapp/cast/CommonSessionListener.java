/*
 * Reacts to Cast session lifecycle events by sending analytics and notifying the user. Started and
 * resumed sessions report CAST_SUCCESS with the device model name. Failed starts, failed resumes
 * and ended sessions go to onApplicationDisconnected. That method logs failure analytics and a
 * playback error only for a nonzero code, but always shows a disconnection toast. The starting,
 * ending, resuming and suspended callbacks do nothing.
 */
package com.ixvano.android.danimeapp.cast;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.log.Log;

import unnamed.AnalyticsEvent;
import unnamed.ErrorCategory3;
import unnamed.ErrorDomain;
import unnamed.ErrorMessage2;
import unnamed.ErrorReason2;
import unnamed.ReviewPrompter;

/**
 * セッションの状態変化を管理するリスナクラスです。
 */
public class CommonSessionListener implements SessionManagerListener<CastSession> {

    /**
     * Reported as the device name whenever there is no session or no device.
     */
    private static final String DEVICE_NOT_DETECTED = "Not detected";

    /**
     * 指定したCastSessionの接続デバイス名を取得します。
     *
     * @param castSession CastSessionインスタンス
     * @return デバイス名(castSessionからnullが渡された時、またはcastSessionのgetCastDeviceが
     * nullとなった際は、DEVICE_NOT_DETECTED が返ります)
     */
    public String getDeviceInfo(CastSession castSession) {
        // getCastDevice is checked for null before getModelName is read.
        return (castSession == null
                || castSession.getCastDevice() == null) ? DEVICE_NOT_DETECTED
                : castSession.getCastDevice().getModelName();
    }

    @Override
    public void onSessionStarting(@NonNull CastSession castSession) {
        // do nothing.
    }

    @Override
    public void onSessionStarted(@NonNull CastSession castSession, @NonNull String sessionId) {
        onApplicationConnected(getDeviceInfo(castSession));
    }

    @Override
    public void onSessionStartFailed(@NonNull CastSession castSession, int error) {
        onApplicationDisconnected(getDeviceInfo(castSession), error);
    }

    @Override
    public void onSessionEnding(@NonNull CastSession castSession) {
        // do nothing.
    }

    @Override
    public void onSessionEnded(@NonNull CastSession castSession, int error) {
        // 2154 はエラーとして扱わないため0に設定する
        if (error == 2154) {
            error = 0;
        }

        onApplicationDisconnected(getDeviceInfo(castSession), error);
    }

    @Override
    public void onSessionResuming(@NonNull CastSession castSession, @NonNull String sessionId) {
        // do nothing.
    }

    @Override
    public void onSessionResumed(@NonNull CastSession castSession, boolean wasSuspended) {
        onApplicationConnected(getDeviceInfo(castSession));
    }

    @Override
    public void onSessionResumeFailed(@NonNull CastSession castSession, int error) {
        onApplicationDisconnected(getDeviceInfo(castSession), error);
    }

    @Override
    public void onSessionSuspended(@NonNull CastSession castSession, int reason) {
        // do nothing.
    }

    /**
     * application に接続された際の処理です。
     *
     * @param deviceName セッションより取得したデバイス名
     */
    public void onApplicationConnected(String deviceName) {
        Bundle bundle = new Bundle();
        bundle.putString("details", deviceName);
        // Each event carries the device name and the tracker's UUID.
        bundle.putString("uuid", new AnalyticsTracker().getUuid());
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CAST_SUCCESS, bundle);
        Log.v("onApplicationConnected.");
    }

    /**
     * application との接続が切れた際の処理です。
     *
     * @param deviceName セッションより取得したデバイス モデル名
     * @param code       切断された理由を示すコード。0はエラーコードで無い時を示します。
     */
    public void onApplicationDisconnected(String deviceName, int code) {
        // Zero means no error. The failure event, the cast error log and the ReviewPrompter
        // playback error are skipped, but the toast below is still shown.
        if (code != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("details", deviceName);
            bundle.putString("uuid", new AnalyticsTracker().getUuid());
            FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CAST_FAILED, bundle);
            // The code gets an L prefix, so 15 becomes "L15". The toast uses the same form.
            String errorCode = "L" + code;
            FADispatcher.Companion.getInstance().logCastError(deviceName, errorCode);
            new ReviewPrompter().recordPlaybackError();
        }

        String reason =
                new ErrorMessage2(
                        ErrorDomain.PlayerError,
                        ErrorCategory3.CastError,
                        ErrorReason2.CastDisconnected,
                        R.string.toast_error_cast_no_connection
                )
                        .getMessage();

        // Shown for every disconnect, including code 0, which appears as "(L0)" after the message.
        Toast.makeText(
                MyApplication.getInstance(),
                reason + "(" + "L" + code + ")",
                Toast.LENGTH_LONG
        )
                .show();
        Log.v("onApplicationDisconnected. code=" + code);
    }
}
