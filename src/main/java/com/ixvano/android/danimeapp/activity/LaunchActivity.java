/*
 * Starts the app under a splash screen. When ModeCapabilityChecker reports capable, it first asks
 * the user through two mode dialogs whose listeners pass the user back and forth until a positive
 * answer either runs startup or switches to normal mode. startup blocks drawing, starts a session
 * tracker, and either lets CommonLaunchPresenter run start-up or forwards an intent from
 * StoreLaunchIntentCreator to IntroductionActivity. The presenter calls back through
 * openStoreActivity and showUpgradePlayerDialog.
 */
package com.ixvano.android.danimeapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.splashscreen.SplashScreen;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.component.StoreLaunchIntentCreator;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.launch.CommonLaunchPresenter;
import com.ixvano.android.danimeapp.presentation.launch.LaunchContract;

import unnamed.AnalyticsEvent;
import unnamed.ChangeModeDialog;
import unnamed.DialogActions.ConfirmListener;
import unnamed.DialogFactory;
import unnamed.ModeCapabilityChecker;
import unnamed.SafeModeSwitcher;
import unnamed.SessionTracker;

/**
 * このアプリの起動時に最初に表示されるActivity
 */
public class LaunchActivity extends BaseActivity implements LaunchContract.CommonContractView, LaunchContract.ContractView, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * These fragment tags let onCreate find dialogs that the fragment manager recreated.
     */
    private static final String TAG_CHANGE_SAFE_MODE   = "TAG_CHANGE_SAFE_MODE";
    private static final String TAG_CHANGE_NORMAL_MODE = "TAG_CHANGE_NORMAL_MODE";

    /**
     * モード切替ダイアログのリスナー配列の添字
     */
    public enum ConfirmDialogListenerId {
        /**
         * Ids are indexes into an array sized by values().length, so they must run from 0 without
         * gaps.
         */
        SAFE_MODE_LISTENER(0),
        NORMAL_MODE_LISTENER(1);

        private final int id;

        ConfirmDialogListenerId(final int pId) {
            id = pId;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The creator hands its intent to Listener.onCreate; it travels as LAUNCH_INTENT_KEY so
     * IntroductionActivity can start it after agreement.
     */
    private void openIntroductionActivity() {
        new StoreLaunchIntentCreator(this, new StoreLaunchIntentCreator.Listener() {
            @Override
            public void onCreate(Intent intent) {
                if(isFinishing()){
                    Log.v("activity is finishing, do nothing");
                }else{
                    Intent toIntroductionIntent = new Intent(LaunchActivity.this, IntroductionActivity.class);
                    toIntroductionIntent.putExtra(IntroductionActivity.LAUNCH_INTENT_KEY, intent);
                    startActivity(toIntroductionIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Called with "2" from the first dialog's positive answer and "1" from the reconfirmation's
     * positive answer, always under CHANGE_TO_SAFE_LAUNCH with a fixed screen name.
     */
    private void sendFAChangeMode(final String pMode) {
        final Bundle eventParamBundle = new Bundle();
        eventParamBundle.putString("safemodetype_and_result", pMode);
        eventParamBundle.putString("screen_name", "WebView_appLaunch");
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CHANGE_TO_SAFE_LAUNCH, eventParamBundle);
    }

    /**
     * The pre-draw listener returns false, cancelling every draw of the content view while this
     * activity hands over. Start-up runs directly only when agreement and both permission checks
     * are all satisfied.
     */
    private void startup() {
        // 描画を抑止する
        findViewById(android.R.id.content).getViewTreeObserver().addOnPreDrawListener(() -> false);

        LaunchContract.CommonPresenter commonPresenter = new CommonLaunchPresenter(this, this);

        // initialize is called before start.
        SessionTracker sessionTracker = new SessionTracker();
        sessionTracker.initialize();
        sessionTracker.start();

        if (commonPresenter.hasAgreedCurrentAPP()
                && !commonPresenter.needOverlayPermission()
                && !commonPresenter.needNotificationPermission()) {
            // 同意・パーミッション確認が済んでいれば起動処理を開始
            commonPresenter.onStartProcess();
        } else {
            // 未同意またはパーミッションが必要な場合は「使い方」表示
            openIntroductionActivity();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        if (ModeCapabilityChecker.INSTANCE.isCapable()) {
            // The array lets each anonymous listener refer to the other, which plain local
            // variables could not do before both exist; the lookup happens at click time, after
            // both slots are filled.
            final ConfirmListener[] changeModeListeners = new ConfirmListener[ConfirmDialogListenerId.values().length];
            changeModeListeners[ConfirmDialogListenerId.SAFE_MODE_LISTENER.getId()] = new ConfirmListener() {
                @Override
                public void onPositiveSelected() {
                    // A positive answer to the first dialog clears the mode and continues with the
                    // normal startup.
                    sendFAChangeMode("2");
                    ModeCapabilityChecker.INSTANCE.clearMode();
                    startup();
                }

                @Override
                public void onNegativeSelected() {
                    // A negative answer opens the reconfirmation dialog, wired to the normal-mode
                    // listener.
                    final ChangeModeDialog dialog = DialogFactory.INSTANCE.createReconfirmDialog();
                    dialog.setConfirmListener(changeModeListeners[ConfirmDialogListenerId.NORMAL_MODE_LISTENER.getId()]);
                    dialog.show(getSupportFragmentManager(), TAG_CHANGE_NORMAL_MODE);
                }
            };

            changeModeListeners[ConfirmDialogListenerId.NORMAL_MODE_LISTENER.getId()] = new ConfirmListener() {
                @Override
                public void onPositiveSelected() {
                    sendFAChangeMode("1");
                    ModeCapabilityChecker.INSTANCE.clearMode();
                    // Confirming here switches to normal mode instead of calling startup.
                    SafeModeSwitcher.INSTANCE.switchToNormalMode();
                }

                @Override
                public void onNegativeSelected() {
                    // A negative answer to the reconfirmation shows the first dialog again, so the
                    // exchange repeats until one positive answer.
                    final ChangeModeDialog dialog = DialogFactory.INSTANCE.createBlacklistDialog();
                    dialog.setConfirmListener(changeModeListeners[ConfirmDialogListenerId.SAFE_MODE_LISTENER.getId()]);
                    dialog.show(getSupportFragmentManager(), TAG_CHANGE_SAFE_MODE);
                }
            };

            // Recreated after a turn of the screen, the fragment manager shows the question again
            // without its listener: it gets its listener back in place of a new first question.
            final ChangeModeDialog shownSafe = (ChangeModeDialog) getSupportFragmentManager().findFragmentByTag(TAG_CHANGE_SAFE_MODE);
            final ChangeModeDialog shownNormal = (ChangeModeDialog) getSupportFragmentManager().findFragmentByTag(TAG_CHANGE_NORMAL_MODE);
            if (shownSafe != null || shownNormal != null) {
                if (shownSafe != null) {
                    shownSafe.setConfirmListener(changeModeListeners[ConfirmDialogListenerId.SAFE_MODE_LISTENER.getId()]);
                }
                if (shownNormal != null) {
                    shownNormal.setConfirmListener(changeModeListeners[ConfirmDialogListenerId.NORMAL_MODE_LISTENER.getId()]);
                }
                // Returns without startup; startup waits for a positive answer in the restored
                // dialog.
                return;
            }

            // On a fresh start the first dialog is shown and startup waits for its answer.
            final ChangeModeDialog dialog = DialogFactory.INSTANCE.createBlacklistDialog();
            dialog.setConfirmListener(changeModeListeners[ConfirmDialogListenerId.SAFE_MODE_LISTENER.getId()]);
            dialog.show(getSupportFragmentManager(), TAG_CHANGE_SAFE_MODE);

        } else {
            // Without the capability, start-up runs at once with no dialog.
            startup();
        }
    }

    @Override
    public void openStoreActivity() {
        new StoreLaunchIntentCreator(this, new StoreLaunchIntentCreator.Listener() {
            @Override
            public void onCreate(Intent intent) {
                // The created intent is started directly and this activity finishes; no
                // introduction is shown on this path.
                if(isFinishing()){
                    Log.v("activity is finishing, do nothing");
                }else{
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void showUpgradePlayerDialog(LaunchContract.CommonContractView.UpgradePlayerAgreeListener listener) {
        if(isFinishing()){
            Log.v("activity is finishing, do nothing");
        }else{
            AlertDialog upgradePlayerDialog = new DialogBuilder(this)
                    .setTitle(R.string.dialog_neo_updated_title)
                    .setMessage(R.string.dialog_neo_updated_message)
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.onAgree();
                                }
                            })
                    .create();
            new DialogWrapper(upgradePlayerDialog).showDialogOn(this);
        }
    }
}
