/*
 * Shows the Cast introductory overlay pointing at the cast menu item, and keeps it in step with
 * device availability through a CastStateListener. The constructor registers the listener. State
 * changes then call hide when no devices are available and show otherwise. show builds the overlay
 * at once but displays it one second later, and only if it has not been hidden meanwhile, the menu
 * item is visible and devices exist. stop hides the overlay and unregisters; start registers again
 * and shows.
 */
package com.ixvano.android.danimeapp.cast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;

/**
 * Castを有効にする際の説明のオーバーレイを表示します。
 */
public class CastGuidance {

    /**
     * Non-null from show until hide. This lets show skip a second build and lets the delayed check
     * notice a hide.
     */
    private IntroductoryOverlay mGuidance;
    private final Activity mActivity;
    private final MenuItem mCastMenu;
    private final CastContext mCastContext;

    private final CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int state) {
            // 利用可能なデバイスが無い場合は非表示にする。
            if (state == CastState.NO_DEVICES_AVAILABLE) {
                hide();
            } else {
                show();
            }
        }
    };

    /**
     * コンストラクタ
     * @param activity　このガイダンスが設置されるアクティビティ
     * @param castMenu ガイダンスで指し示すアイコン
     */
    public CastGuidance(@NonNull Activity activity, @NonNull MenuItem castMenu) {
        mActivity = activity;
        mCastMenu = castMenu;
        mCastContext = CastUtils.getCastContext();
        attachListener();
    }

    /**
     * Cast の状態変更リスナーを登録します。
     */
    private void attachListener() {
        // Called both by the constructor and by start.
        mCastContext.addCastStateListener(mCastStateListener);
    }

    /**
     * Castの状態変更リスナーを削除します。
     */
    private void detachListener() {
        mCastContext.removeCastStateListener(mCastStateListener);
    }

    /**
     * オーバーレイを非表示にします。
     */
    private void hide() {
        if (mGuidance != null) {
            Log.v("guidance hide.");
            mGuidance.remove();
        }

        // Cleared even when already null, so a pending delayed show finds null and returns.
        mGuidance = null;
    }

    /**
     * オーバーレイを表示します。
     */
    public void show() {
        if (mGuidance != null) {
            Log.v("guidance is already shown.");
            return;
        }

        mGuidance = new IntroductoryOverlay.Builder(
                mActivity, mCastMenu)
                .setTitleText(mActivity.getString(R.string.cast_guidance_text))
                .setOverlayColor(R.color.application_color) // オーバーレイの色
                .setSingleTime()
                .build();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                // ユーザーがキャストボタンを使える時のみガイダンスを表示する。
                if (!(
                        mGuidance != null
                        && mCastMenu.isVisible()
                        && mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE
                )) {
                    return;
                }

                Log.v("guidance show. state=" + mCastContext.getCastState());
                mGuidance.show();
            }
        }, 1000);

    }

    /**
     * リスナーを登録し、ガイダンスを表示します。
     */
    public void start() {
        attachListener();
        show();
    }

    /**
     * ガイダンスを非表示にし、リスナーを削除します。
     */
    public void stop() {
        hide();
        detachListener();
    }
}
