package com.ixvano.android.danimeapp.presentation.introduction;

import android.content.Context;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

/**
 * The introduction's settings: agreement and permission versions in Pref.
 */
public class IntroductionPresenter implements IntroductionContract.Presenter {
    private final Context mContext;

    public IntroductionPresenter(Context context) {
        mContext = context;
    }

    @Override
    public void removePreference(String key) {
        new PreferenceHelper(mContext).remove(key);
    }

    @Override
    public void savePreference(String key, int flag) {
        new PreferenceHelper(mContext).saveSync(key, flag);
    }

    @Override
    public boolean isInLockTaskMode() {
        return MyApplication.isInLockTaskMode(mContext);
    }
}
