/*
 * Shows the page that explains the notification permission request, as the fragment's view.
 */
package com.ixvano.android.danimeapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixvano.android.danimeapp.R;

import unnamed.ViewInflateKt;

/**
 * Explains why the app asks for the notification permission; the activity's next button asks.
 */
public class NotificationPermissionIntroductionFragment extends Fragment {
    /**
     * The fragment framework calls this when it needs the view, and the returned view becomes the
     * fragment's root.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return ViewInflateKt.inflateViewAttached(inflater,
                R.layout.fragment_notification_permission_introduction, container, false);
    }
}
