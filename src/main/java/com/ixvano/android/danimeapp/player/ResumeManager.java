/*
 * Records the playback position of the current content in the local resume store and reports it to
 * the server URL held by the resume record. start begins a session. mChangeStateListener then
 * receives player state changes that start or stop a one-second timer saving the position, or that
 * trigger a save and a resume send. Streaming sessions also send a play-start request and a
 * keep-alive every five minutes until a resume is sent. mProcessing gates all saving and sending;
 * a send for streaming, or a stop send, ends the session. The single instance is shared by timer
 * threads and callers, and only the timer start is guarded by a lock.
 */
package com.ixvano.android.danimeapp.player;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.component.MediaController;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * レジューム情報の管理クラス。
 * インスタンスは1つのみ。
 */
public class ResumeManager {
    /** I/Fバージョン */
    private static final String IF_VERSION = "1.0.0";

    private static final String REQUEST_PARAM_VERSION = "version";

    private static final String REQUEST_PARAM_SEND_TYPE = "type";

    private static final String SEND_TYPE_MEDIA_PLAYER_RESUME_INFO = "MEDIAPLAYER_RESUMEINFO";

    public static final String PLAY_CONTENT_TYPE_STREAMING = "0";

    public static final String PLAY_CONTENT_TYPE_LOCAL = "1";

    private static final String REQUEST_PARAM_PLAY_CONTENT_TYPE = "play_content_type";

    private static final String REQUEST_PARAM_NUMBER = "number";

    private static final String REQUEST_PARAM_CONTENT_ID = "content_id";

    private static final String REQUEST_PARAM_INFO_TYPE = "info_type";

    private static final String INFO_TYPE_PLAY_START = "0";

    private static final String INFO_TYPE_KEEP_ALIVE = "1";

    private static final String INFO_TYPE_RESUME_POINT = "2";

    private static final String REQUEST_PARAM_PLAYBACK_STATE = "playback_state";

    private static final String PLAYBACK_STATE_STOP = "0";

    private static final String PLAYBACK_STATE_PLAY = "1";

    private static final String PLAYBACK_STATE_PAUSE = "2";

    private static final String PLAYBACK_STATE_START = "3";

    private static final String REQUEST_PARAM_RESUME_POINT = "resume_point";

    private static final String REQUEST_PARAM_RESUME_POINT_LASTUPDATE = "resume_point_lastupdate";

    /**
     * Period of the save timer; its task runs at once, then every 1000 ms.
     */
    private static final int UPDATE_INTERVAL_TIME = 1000; // ms

    /**
     * Five minutes in milliseconds (300000), used as both the first delay and the period of the
     * keep-alive.
     */
    private static final int INTERVAL_TIME = 5 * 60 * 1000;//keep alive

    private static ResumeManager sSingleton = null;

    /**
     * Set by start; the timer tasks read position and state from it.
     */
    private MediaController.MediaPlayerControl mPlayer;

    private Context mContext;

    /** 再生処理中はtrue */
    private boolean mProcessing;

    /** レジューム送信済みの場合true */
    private boolean mSendResume;

    /** レジューム情報 */
    private ResumeRecord mResume;

    /**
     * Non-null only while the save timer runs; replaced on each start.
     */
    private Timer mUpdateDBTimer;

    private Timer mKeepAliveTimer;

    /**
     * Lets a task still firing after cancellation return without saving.
     */
    private boolean mStopResume;

    private String mPlayContentType;

    /**
     * Sequence number of the next request, reset to 0 by start.
     */
    private int mRequestNumber;

    /**
     * Lets a concurrent startSaveResumeTimer return early instead of creating a second timer.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    public static final int KEEP_ALIVE_INTERVAL = 5;

    /**
     * Activity側の状態変化を通知させるクラス
     */
    public final ChangeStateListener mChangeStateListener = new ChangeStateListener() {
        @Override
        public void onChangeState(int state, boolean pause) {
            switch (state) {
                case 5:
                    startSaveResumeTimer();
                    break;

                case 6:
                    stopSaveResumeTimer();
                    if (PLAY_CONTENT_TYPE_LOCAL.equals(mPlayContentType)) {
                        sendResume(pause ? PLAYBACK_STATE_STOP : PLAYBACK_STATE_PAUSE);
                    } else if (mPlayer != null) {
                        saveResume(mPlayer.getCurrentPosition());
                        if (pause) {
                            sendResume(PLAYBACK_STATE_PAUSE);
                        }
                    }
                    break;

                case 9:
                    if (mPlayer != null ) {
                        saveResume(mPlayer.getCurrentPosition());
                    }
                    break;

                case -1:
                case 7:
                case 8:
                    if (mPlayer != null) {
                        saveResume(mPlayer.getCurrentPosition());
                    }
                    // Saving comes before the send, so the stop request carries the final
                    // position.
                    stopSaveResumeTimer();
                    sendResume(PLAYBACK_STATE_STOP);
                    break;

                default:
                    stopSaveResumeTimer();
                    break;
            }
        }
    };

    /**
     * レジューム送信用のリクエストを作成する
     * @return リクエスト
     */
    private HttpClient.Request createRequest() {
        HttpClient.Request request = new HttpClient.Request();

        request.addParam(REQUEST_PARAM_SEND_TYPE, SEND_TYPE_MEDIA_PLAYER_RESUME_INFO);
        request.addParam(REQUEST_PARAM_VERSION, IF_VERSION);
        request.addParam(REQUEST_PARAM_PLAY_CONTENT_TYPE, mPlayContentType);
        // Zero-padded to eight digits: request 42 is sent as "00000042".
        request.addParam(REQUEST_PARAM_NUMBER, String.format(Locale.getDefault(), "%08d", mRequestNumber));
        request.addParam(REQUEST_PARAM_CONTENT_ID, mResume.mContentId);

        // Incremented after use and wrapped to 0 after 99999999, so the number never needs more
        // than eight digits.
        if (++mRequestNumber > 99999999) {
            mRequestNumber = 0;
        }

        return request;
    }

    /**
     * deinit処理を実行する。
     */
    private void destroy() {
        mProcessing = false;
    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static synchronized ResumeManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new ResumeManager();
        }

        return sSingleton;
    }

    /**
     * 再生処理がストリミングか判断する。
     * @return ストリミングの場合true
     */
    private boolean isStreaming() {
        return PLAY_CONTENT_TYPE_STREAMING.equals(mPlayContentType);
    }

    /**
     * レジューム情報を送信する。
     * @param type 情報種別
     * @param playbackState 再生状態
     */
    private void requestResume(String type, String playbackState) {
        // Built on the common parameters, so each call uses up one sequence number.
        HttpClient.Request request = createRequest();
        request.addParam(REQUEST_PARAM_INFO_TYPE, type);
        request.addParam(REQUEST_PARAM_PLAYBACK_STATE, playbackState);
        // Point and last-update come from mResume as last saved, not from the player.
        request.addParam(REQUEST_PARAM_RESUME_POINT, mResume.mPoint);
        request.addParam(REQUEST_PARAM_RESUME_POINT_LASTUPDATE, mResume.mLastupdate);

        Log.v("resume send. params=[" + request + "]");

        HttpClient http = new HttpClient(mContext);
        // The response is only logged; a failed send is not retried.
        http.requestThread(mResume.mInfoUrl, request, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {
                Log.v("resume send result. status=" + response.getStatusCode()
                        + ", body=" + response.getBodyText());
            }
        });

    }

    /**
     * レジューム情報をコンテントプロバイダへ保存する
     * @param point 再生位置
     */
    private void saveResume(int point) {
        // Nothing is saved outside a session or without a player.
        if (!mProcessing || mPlayer == null) {
            return;
        }
        if (mResume == null || point < 0) {
            Log.v("resume not save. resume=" + mResume + ", point=" + point);
            return;
        }

        if (mPlayer.isCompleted()) {
            // A finished item is stored with point 0; otherwise 0 becomes 1 and other values stay,
            // e.g. 0 → 1, 1500 → 1500.
            mResume.mPoint = 0;
        } else {
            mResume.mPoint = (point == 0) ? 1 : point; // レジューム開始点に0は指定しない
        }
        // Stored in whole seconds since the epoch.
        mResume.mLastupdate = System.currentTimeMillis() / 1000;

        mResume.save(mContext.getContentResolver(), false);
    }

    /**
     * keep alive 処理を開始する。
     */
    private void sendKeepAlive() {
        mKeepAliveTimer = new Timer();
        // The first keep-alive fires after one interval, not at once.
        mKeepAliveTimer.schedule(new KeepAliveTimerTask(), INTERVAL_TIME, INTERVAL_TIME);
    }

    /**
     * レジューム情報を送信する。
     */
    private void sendResume(String playbackState) {
        if (!mProcessing) {
            // 再生を始めていないときはレジューム送信しない
            return;
        }
        // A record whose shouldSendResume returns false is never sent.
        if (mResume == null || !mResume.shouldSendResume()) {
            return;
        }

        // Set before the request, so a keep-alive run after this cancels itself instead of
        // sending.
        mSendResume = true;

        // Cancelled here as well, so no keep-alive follows the resume send.
        stopKeepAlive();

        requestResume(INFO_TYPE_RESUME_POINT, playbackState);

        // ストリミングもしくは停止の場合は終了処理
        if (isStreaming()|| PLAYBACK_STATE_STOP.equals(playbackState)) {
            destroy();
        }
    }

    /**
     * レジューム情報をDBに保存するタイマ処理
     */
    private void startSaveResumeTimer() {
        // isLocked is true while any thread holds the lock, so a concurrent call returns without
        // scheduling.
        if (mLock.isLocked()) {
            Log.v("SaveResumeTimer is locked");
            return;
        }

        try{
            mLock.lock();
            // Cancels any earlier timer first, so at most one save timer runs.
            stopSaveResumeTimer();

            // Cleared after stopSaveResumeTimer set it, so the new task is not stopped at once.
            mStopResume = false;

            mUpdateDBTimer = new Timer();
            mUpdateDBTimer.schedule(new ResumeUpdateTimerTask(), 0,
                    UPDATE_INTERVAL_TIME);

            Log.v("SaveResumeTimer start.");
        } finally {
            mLock.unlock();
        }
    }

    private void stopKeepAlive() {
        if (mKeepAliveTimer != null) {
            mKeepAliveTimer.cancel();
            mKeepAliveTimer = null;
        }
    }

    /**
     * キャンセル処理
     */
    private void stopSaveResumeTimer() {
        // Set first, so a task already running stops on its next check even while the timer is
        // being cancelled.
        mStopResume = true;

        try {
            if (mUpdateDBTimer != null) {
                Log.v("SaveResumeTimer cancel.");

                mUpdateDBTimer.cancel();
                mUpdateDBTimer = null;
            }
        } catch (Exception e) {
            Log.w("failed.", e);
        }
    }

    /**
     * 再生処理を開始を通知する。
     * @param playContentType 再生コンテンツタイプ。{@link #PLAY_CONTENT_TYPE_STREAMING}などの値。
     * @param player MediaPlayer
     * @param resume レジューム情報。レジューム情報がnullやレジューム情報なし場合は処理なし。
     */
    public void start(MediaController.MediaPlayerControl player, ResumeRecord resume, String playContentType) {
        if (mProcessing) {
            // Closes the previous session with a stop send using its own record, before the fields
            // below are replaced.
            sendResume(PLAYBACK_STATE_STOP);
        }

        mContext = MyApplication.getInstance();
        mPlayer = player;
        mSendResume = false;
        mProcessing = true;
        mRequestNumber = 0;
        mResume = resume;
        mPlayContentType = playContentType;

        // With a record that declines sending, positions are still saved but no request is made
        // here.
        if (resume != null && resume.shouldSendResume()) {
            Log.v("start resume url=[" + mResume.mInfoUrl);

            // ストリーミングの場合はstart時にAPIを送信、それ以外はDB保存のみ
            if (isStreaming()) {
                requestResume(INFO_TYPE_PLAY_START, PLAYBACK_STATE_START);
                sendKeepAlive();
            }
        }
    }

    /**
     * 再生処理を終了を通知する。
     */
    public void stop() {
        // With no active session, or a record that declines sending, nothing is sent and the
        // session state is kept.
        sendResume(PLAYBACK_STATE_STOP);
    }

    /**
     * Activity側の状態変化を通知するためのリスナー
     */
    public interface ChangeStateListener {

        /**
         * Activity側の状態が変化した際に呼ばれる。
         * @param state 状態
         * @param ended 状態に付随するフラグ
         */
        void onChangeState(int state, boolean ended);
    }

    /**
     * レジュームDB定期更新タイマー処理
     */
    public class ResumeUpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Read before the checks; a negative position is treated like a stop request.
            int pos = mPlayer.getCurrentPosition();

            if (mStopResume || pos < 0) {
                Log.v("save stop. timer_stopped=" + mStopResume + ", pos=" + pos);
                // 以降のtimerTaskを動作させない
                stopSaveResumeTimer();
                return;
            } else if (!mPlayer.isPlaying()
                    && !mPlayer.isPause()
                    && !mPlayer.isSeeking()) {
                // 再生中・一時停止中・シーク中以外は保存しない
                Log.v("save cancel. not playing state.");
                return;
            }

            saveResume(pos);
        }
    }

    public class KeepAliveTimerTask extends TimerTask {

        @Override
        public void run() {
            // Once a resume has been sent, the keep-alive cancels its own timer.
            if (mSendResume) {
                Log.v("keepAlive stop. already stop request.");
                stopKeepAlive();
                return;
            }

            int cp = mPlayer.getCurrentPosition();
            // Saved first so the keep-alive sends the current position; if saveResume skips, the
            // previous values go out.
            saveResume(cp);

            // A paused player reports PAUSE; any other state reports PLAY.
            String playbackState = mPlayer.isPause() ? PLAYBACK_STATE_PAUSE : PLAYBACK_STATE_PLAY;
            requestResume(INFO_TYPE_KEEP_ALIVE, playbackState);
        }
    }
}
