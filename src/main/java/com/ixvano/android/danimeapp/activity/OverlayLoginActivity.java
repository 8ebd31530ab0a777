/*
 * Shows login by borrowing the app-wide store WebView. onCreate moves the container two levels
 * above the WebView out of its original parent into this screen's login_view, then loads the login
 * URL. onDestroy puts the container back. A local ACTION_CLOSE or ACTION_CANCEL broadcast finishes
 * the screen, and only ACTION_CLOSE sets RESULT_OK. showIndicator and hideIndicator share
 * mIndicatorView on the UI thread, so at most one indicator is shown at a time.
 */
package com.ixvano.android.danimeapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.CustomStoreWebView;
import com.ixvano.android.danimeapp.log.Log;

import java.util.Objects;

import unnamed.IndicatorFactory;
import unnamed.LoadingIndicator;

/**
 * ログイン画面。アプリ共通のストア用WebViewをこの画面へ一時的に移して表示し、
 * 画面終了時に元の親ビューへ戻す。
 */
public class OverlayLoginActivity extends LoginResultReceiveActivity implements
    LoginIndicatorDisplay {

  /**
   * 認証完了により画面を閉じるアクション
   */
  public static final String ACTION_CLOSE = "com.ixvano.android.intent.action.CLOSE_LOGIN_VIEW";

  /**
   * ログインをキャンセルして画面を閉じるアクション
   */
  public static final String ACTION_CANCEL = "com.ixvano.android.intent.action.CANCEL_LOGIN_VIEW";

  /**
   * Set by fetchStoreWebView and read by restoreStoreWebView, so fetch must run before restore.
   */
  private ViewGroup mOriginalParentView;
  private ViewGroup mStoreView;
  private CustomStoreWebView mWebView;
  private ViewGroup mParentView;
  /**
   * Set by either broadcast, cancel included; onDestroy reads it to decide whether to reload the
   * top page.
   */
  private boolean mIsLoginSuccess = false;
  private LoadingIndicator mIndicatorView;

  /**
   * Needs the content view already set so login_view exists. The WebView must sit two levels
   * inside a container that itself has a parent, or the casts and getParent calls fail.
   */
  private void fetchStoreWebView() {
    mParentView = (ViewGroup) findViewById(R.id.login_view);
    mWebView = MyApplication.getInstance().getWebView();
    // WebViewの親の親をストア画面として取り出し、この画面へ付け替える
    mStoreView = (ViewGroup) mWebView.getParent().getParent();
    mOriginalParentView = (ViewGroup) mStoreView.getParent();
    // A view that still has a parent cannot be added elsewhere, so it is removed first.
    mOriginalParentView.removeView(mStoreView);
    mParentView.addView(mStoreView);
  }

  private void onPauseProcess() {
    if (mWebView != null) {
      mWebView.onPause();
    }
  }

  private void onResumeProcess() {
    // Skips resuming the shared WebView when this screen is already closing.
    if (isFinishing()) {
      return;
    }
    if (mWebView != null) {
      mWebView.onResume();
    }
  }

  private void restoreStoreWebView() {
    mParentView.removeView(mStoreView);
    // Reinserted as the second child, so the original parent must still hold at least one other
    // child.
    mOriginalParentView.addView(mStoreView, 1);
  }

  @Override
  public void hideIndicator() {
    // Lets any thread call this; mIndicatorView is only changed on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A repeated hide is logged and ignored.
        if (mIndicatorView == null) {
          Log.w("indicator has been already hidden");
          return;
        }
        mIndicatorView.hide();
        mIndicatorView = null;
      }
    });
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setLegacyContentView(R.layout.activity_login);
    Toolbar toolbar = findViewById(R.id.login_toolbar);
    setSupportActionBar(toolbar);
    fetchStoreWebView();
    // Stops whatever the shared WebView was loading before switching it to the login page.
    mWebView.stopLoading();
    mWebView.loadLoginUrl();
    mWebView.setInvisibleUntilFinishLoading();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_CLOSE);
    intentFilter.addAction(ACTION_CANCEL);
    // Registered here and unregistered in onDestroy; the two calls must stay paired.
    LocalBroadcastManager.getInstance(this).registerReceiver(mCloseBroadcastReceiver, intentFilter);
  }

  @Override
  public final void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseBroadcastReceiver);
    // Returns the container before anything else reloads it, because the WebView outlives this
    // activity.
    restoreStoreWebView();
    // When no broadcast arrived and the load did not fail, the store is sent back to the top URL
    // rather than left on the login page.
    if (!mWebView.isLoadFailed() && !mIsLoginSuccess) {
      mWebView.stopLoading();
      mWebView.loadUrl(AccessPoint.getTopUrl());
      mWebView.setInvisibleUntilFinishLoading();
    }
    mWebView.clearHistoryWhenFinishLoading();
    mWebView.notifySettingsLoginClosed();
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
    onPauseProcess();
  }

  @Override
  public final void onResume() {
    super.onResume();
    onResumeProcess();
  }

  private final BroadcastReceiver mCloseBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignores broadcasts that arrive after finishing has begun, so a second broadcast does not
      // repeat finish.
      if (isFinishing()) {
        return;
      }
      Log.v("auth completed, close login activity");
      // ACTION_CANCEL leaves the result untouched.
      if (Objects.equals(intent.getAction(), ACTION_CLOSE)) {
        OverlayLoginActivity.this.setResult(RESULT_OK);
      }
      mIsLoginSuccess = true;
      finish();
    }
  };

  @Override
  public void showIndicator() {
    // The window's decor view is taken when the method is called and used as the indicator's
    // container.
    ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A second show while one is visible is logged and ignored.
        if (mIndicatorView != null) {
          Log.w("indicator has been already shown");
          return;
        }
        mIndicatorView = IndicatorFactory.create(OverlayLoginActivity.this, viewGroup);
        mIndicatorView.show();
      }
    });
  }
}
