/*
 * Builds the dialogs for switching between normal and safe mode and for the blacklist notice, each
 * from string resource ids only. The two info dialogs are MessageDialog instances with only a
 * title and a message. The other four are DialogActions configured with a title, a message and OK
 * and Cancel labels.
 */
package unnamed

import com.ixvano.android.danimeapp.R

/**
 * The mode-switch dialog factories. Each call builds a new dialog.
 */
object DialogFactory {

    /**
     * Only a title and a message are passed here, unlike the DialogActions dialogs below, which
     * also get button labels.
     */
    fun createNormalModeInfoDialog(): MessageDialog {
        return MessageDialog.newInstance(
            R.string.normalmode_dialog_title,
            R.string.normalmode_dialog_message_already_normalmode
        )
    }

    fun createSafeModeInfoDialog(): MessageDialog {
        return MessageDialog.newInstance(
            R.string.safemode_dialog_title,
            R.string.safemode_dialog_message_already_safemode
        )
    }

    fun createBlacklistDialog(): DialogActions {
        return DialogActions().configure(
            R.string.blacklist_dialog_title,
            R.string.blacklist_dialog_message,
            R.string.button_ok,
            R.string.button_cancel
        )
    }

    fun createConfirmNormalModeDialog(): DialogActions {
        return DialogActions().configure(
            R.string.normalmode_dialog_title,
            R.string.normalmode_dialog_message,
            R.string.button_ok,
            R.string.button_cancel
        )
    }

    fun createConfirmSafeModeDialog(): DialogActions {
        return DialogActions().configure(
            R.string.safemode_dialog_title,
            R.string.safemode_dialog_message,
            R.string.button_ok,
            R.string.button_cancel
        )
    }

    /**
     * Uses the same message as createConfirmNormalModeDialog and differs from it only in its
     * title.
     */
    fun createReconfirmDialog(): DialogActions {
        return DialogActions().configure(
            R.string.reconfirm_dialog_title,
            R.string.normalmode_dialog_message,
            R.string.button_ok,
            R.string.button_cancel
        )
    }
}
