/*
 * Hosts the settings screen. It adds a single SettingsFragment, reusing the one found by tag after
 * recreation, and binds it to a new SettingsPresenter. Back presses and the toolbar home button go
 * through one callback, which refuses to leave while the fragment shows its progress indicator.
 * Preferences that name a fragment open it in place of the current one, with the preference title
 * and a streaming flag added to its arguments.
 */
package com.ixvano.android.danimeapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.settings.SettingsFragment;
import com.ixvano.android.danimeapp.presentation.settings.SettingsPresenter;

public class SettingsActivity extends LoginResultReceiveActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLegacyContentView(R.layout.activity_settings);

        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager restores the fragment under its tag, so looking it
        // up first avoids adding a second copy.
        SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.TAG);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, settingsFragment, SettingsFragment.TAG)
                    .commit();
        }
        // Called on every creation, so a restored fragment is also bound to a fresh presenter.
        new SettingsPresenter(this, settingsFragment);

        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager()
                        .findFragmentByTag(SettingsFragment.TAG);
                // While the indicator shows, back is only logged and the screen stays open.
                if (fragment != null && fragment.isShowingIndicator()) {
                    Log.v("Unable to move while processing.");
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes home through the back dispatcher so that it obeys the same indicator rule.
            getOnBackPressedDispatcher().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceStartFragment(
            @NonNull PreferenceFragmentCompat caller, Preference pref) {
        // The extras bundle of the preference itself is used as the argument bundle, so the added
        // keys stay on the preference.
        Bundle args = pref.getExtras();

        CharSequence title = pref.getTitle();
        if (title != null) {
            args.putString("STATE_KEY_TITLE", title.toString());
        }

        if (!TextUtils.isEmpty(pref.getKey())) {
            // True only for the "setting_streaming_quality" key. Preferences with an empty key get
            // no flag.
            args.putBoolean("STATE_KEY_IS_STREAMING",
                    TextUtils.equals(pref.getKey(), "setting_streaming_quality"));
        }

        // Returning false leaves the preference to its default handling when it names no fragment.
        if (pref.getFragment() == null) {
            return false;
        } else {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), pref.getFragment());
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment)
                    .addToBackStack(null).commit();
            // Replace the existing Fragment with the new Fragment
            return true;
        }
    }
}
