/*
 * A screen that shows the open-source licence text under a toolbar that serves as its action bar.
 * The Up arrow in that toolbar closes it as Back does.
 */
package com.ixvano.android.danimeapp.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.util.ContextUtils;

/**
 * オープンソースライセンス画面: the open-source software the app uses and its licences
 * (R.string.open_source_software_licenses), opened from the app info screen.
 */
public class SettingsOpenSourceSoftwareActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the second argument the content is padded for the standard window insets, not
        // only the status bar.
        setLegacyContentView(R.layout.activity_open_source_software);
        setSupportActionBar((Toolbar) findViewById(R.id.open_source_software_toolbar));
        ContextUtils.showActionBarArrow(this, getString(R.string.activity_open_source_software));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is routed through the back dispatcher, so it acts as a Back press and runs
        // any registered back callbacks.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            // Returning true marks the item as handled, so the superclass never sees it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
