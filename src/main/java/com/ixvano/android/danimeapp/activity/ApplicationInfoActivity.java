/*
 * Shows the app information screen, which holds the version name, a label shown when
 * OperatingModeHolder reports its mode as reserved, and a button that opens the open-source
 * license screen. delegateCreate builds the whole view for the given orientation. It runs from
 * onCreate and again on every configuration change. A screen-view analytics event is sent on each
 * onResume.
 */
package com.ixvano.android.danimeapp.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.util.ContextUtils;

import unnamed.AnalyticsEvent;
import unnamed.OperatingModeHolder;

/**
 * アプリ情報画面
 */
public class ApplicationInfoActivity extends BaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegateCreate(getResources().getConfiguration());
    }

    /**
     * Each call sets a fresh layout, so every view, text and click listener below is assigned
     * again on the newly inflated views. Portrait and landscape layouts use different toolbar ids.
     */
    private void delegateCreate(final Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLegacyContentView(R.layout.activity_application_info);
            // ツールバー設定
            setSupportActionBar((Toolbar) findViewById(R.id.application_info_toolbar));
        } else {
            setLegacyContentView(R.layout.activity_application_info_land);
            // ツールバー設定
            setSupportActionBar((Toolbar) findViewById(R.id.application_info_land_toolbar));
        }

        // アクションバー設定
        ContextUtils.showActionBarClose(this, getString(R.string.activity_application_info));

        // バージョン情報
        final TextView textVersion = findViewById(R.id.textView_version);
        String version = ContextUtils.getVersionName(this);
        final String hash = "";
        if (!TextUtils.isEmpty(hash)) {
            version += "(" + hash + ")";
        }
        textVersion.setText(version);

        // セーフモードの表記
        final TextView textView = findViewById(R.id.textView_safemode);
        final boolean isSafeMode = OperatingModeHolder.Companion.isModeReserved();
        // Visibility is only ever raised to VISIBLE here. Because the layout is reinflated on each
        // change, the label returns to its layout default before this check runs again.
        if (isSafeMode) {
            textView.setVisibility(View.VISIBLE);
        }

        // OSSボタン
        final Button buttonOSS = findViewById(R.id.button_oss);
        buttonOSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // オープンソースライセンス画面へ
                Intent ossIntent = new Intent(ApplicationInfoActivity.this, SettingsOpenSourceSoftwareActivity.class);
                startActivity(ossIntent);
            }
        });
    }

    /**
     * アプリケーション情報画面用のアナリティクス情報を送信する
     */
    private void sendFAScreenView() {
        // Runs from onResume, so coming back from the license screen logs another screen view.
        final String screenName = "ApplicationInformation";
        final Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", "ApplicationInfoActivity");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // 前画面に戻る
            case android.R.id.home:
                // There is no break after this call, so control falls into default and
                // super.onOptionsItemSelected still receives the item.
                getOnBackPressedDispatcher().onBackPressed();
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        sendFAScreenView();
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration config) {
        super.onConfigurationChanged(config);
        // Passes the incoming config, which already carries the new orientation, rather than
        // reading the configuration from resources again.
        delegateCreate(config);
    }
}
