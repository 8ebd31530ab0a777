/*
 * Pairs an empty view contract with a presenter that removes or saves preferences by key and
 * reports lock task mode.
 */
package com.ixvano.android.danimeapp.presentation.introduction;

public interface IntroductionContract {
    interface ContractView {

    }
    interface Presenter{
        void removePreference(String key);//Preferenceの設定削除

        void savePreference(String key, int flag);

        boolean isInLockTaskMode();
    }

    }
