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
 * The terms of use, opened from the terms link of the licence agreement page.
 */
public class LicenseDetailFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return ViewInflateKt.inflateViewAttached(inflater, R.layout.fragment_license_detail,
                container, false);
    }
}
