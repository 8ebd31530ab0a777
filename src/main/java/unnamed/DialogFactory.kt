package unnamed

import com.ixvano.android.danimeapp.R

/**
 * Holds only companion factories and is never instantiated. Each call builds a new dialog.
 */
abstract class DialogFactory {

    companion object {

        /**
         * The "already" notices use MessageDialog, while the confirmations use DialogActions with
         * OK and cancel buttons.
         */
        fun normalModeDialog(): MessageDialog {
            return MessageDialog.newInstance(
                R.string.normalmode_dialog_title,
                R.string.normalmode_dialog_message_already_normalmode
            )
        }

        fun safeModeDialog(): MessageDialog {
            return MessageDialog.newInstance(
                R.string.safemode_dialog_title,
                R.string.safemode_dialog_message_already_safemode
            )
        }

        fun blacklistDialog(): DialogActions {
            return DialogActions().configure(
                R.string.blacklist_dialog_title,
                R.string.blacklist_dialog_message,
                R.string.button_ok,
                R.string.button_cancel
            )
        }

        fun normalModeConfirmDialog(): DialogActions {
            return DialogActions().configure(
                R.string.normalmode_dialog_title,
                R.string.normalmode_dialog_message,
                R.string.button_ok,
                R.string.button_cancel
            )
        }

        fun safeModeConfirmDialog(): DialogActions {
            return DialogActions().configure(
                R.string.safemode_dialog_title,
                R.string.safemode_dialog_message,
                R.string.button_ok,
                R.string.button_cancel
            )
        }

        /**
         * Reuses the normal-mode message under the reconfirm title.
         */
        fun reconfirmDialog(): DialogActions {
            return DialogActions().configure(
                R.string.reconfirm_dialog_title,
                R.string.normalmode_dialog_message,
                R.string.button_ok,
                R.string.button_cancel
            )
        }
    }
}
