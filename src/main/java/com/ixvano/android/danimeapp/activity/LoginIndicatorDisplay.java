package com.ixvano.android.danimeapp.activity;

/**
 * A screen that shows a progress indicator while a login runs.
 */
public interface LoginIndicatorDisplay {
    /**
     * Shows the indicator.
     */
    void showIndicator();

    /**
     * Hides the indicator.
     */
    void hideIndicator();
}
