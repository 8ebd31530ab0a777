/*
 * Loads and saves the auto-skip on/off flag through PreferenceHelper on the application instance;
 * load returns false when nothing has been saved.
 */
package com.ixvano.android.danimeapp.player.autoskip

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

class AutoSkipSetting {
    private val PREF_KEY_AUTO_SKIP = "opskip" //for AutoSkip Setting

    private val mHelper: PreferenceHelper = PreferenceHelper(MyApplication.getInstance())

    fun load(): Boolean {
        return mHelper.loadBoolean(PREF_KEY_AUTO_SKIP, false)
    }

    fun save(newState: Boolean) {
        mHelper.save(PREF_KEY_AUTO_SKIP, newState)
    }
}
