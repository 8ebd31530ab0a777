/*
 * Shows a service introduction: a swipeable pager of five images with padded items, linked to dot
 * tabs. A license-agreement link forwards clicks to the host activity when it implements Listener.
 * On a fresh creation only, with no saved state, a session tracker is started and then cleared.
 */
package com.ixvano.android.danimeapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.ImageViewPagerAdapter;

import unnamed.SessionTracker;
import unnamed.ViewInflateKt;

/**
 * サービス概要画面
 */
public class ServiceOutlineFragment extends Fragment {

    /**
     * ViewPagerのItemのpadding
     */
    private static final int PADDING_IMAGE_VIEW_DP = 12;

    /**
     * Images shown in order, one per pager page. Their count sets the number of dots.
     */
    private static final int[] IMAGE_RESOURCE_IDS = {
            R.drawable.service_outline_1, R.drawable.service_outline_2, R.drawable.service_outline_3,
            R.drawable.service_outline_4, R.drawable.service_outline_5};

    /**
     * ライセンス同意文のリンクがクリックされたときのイベント通知リスナー
     */
    public interface Listener {

        /**
         * ライセンス同意文のリンクがクリックされたときのイベント通知
         */
        void onClickedShowLicenseAgreement();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on a fresh creation, not when the fragment is rebuilt from saved state such as
        // after rotation.
        if (savedInstanceState == null) {
            (new SessionTracker()).start();
            SessionTracker.clear();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = ViewInflateKt.inflateViewAttached(inflater,
                R.layout.fragment_service_outline, container, false);
        Context context = this.getContext();
        // Without a context the view is returned unwired: no pager adapter, no dots and no link
        // handler.
        if (context == null) {
            return view;
        }
        ViewPager pager = view.findViewById(R.id.viewPager);
        pager.setAdapter(new ImageViewPagerAdapter(context, IMAGE_RESOURCE_IDS, PADDING_IMAGE_VIEW_DP));

        TabLayout dots = view.findViewById(R.id.tab_dots);
        // The true argument makes the dots follow later changes to the pager adapter.
        dots.setupWithViewPager(pager, true);

        view.findViewById(R.id.textView_show_license_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = ServiceOutlineFragment.this.getActivity();
                // Hosts that don't implement Listener get no reaction to the click.
                if (activity instanceof Listener) {
                    ((Listener)activity).onClickedShowLicenseAgreement();
                }
            }
        });

        return view;
    }
}
