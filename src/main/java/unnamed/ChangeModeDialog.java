/*
 * A dialog fragment whose dialog comes from createDialogBuilder, which subclasses override; the
 * confirm listener is stored by its setter and read back by subclasses through getConfirmListener,
 * since this class never calls it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the mode-switch dialogs: subclasses fill {@link #createDialogBuilder()}; the confirm
 * listener hears OK and cancel.
 */
public class ChangeModeDialog extends DialogFragment {

    /**
     * Not kept in the fragment's saved state, so after the fragment is recreated it stays null
     * until set again.
     */
    private DialogActions.ConfirmListener mConfirmListener;

    public void setConfirmListener(DialogActions.ConfirmListener listener) {
        mConfirmListener = listener;
    }

    public DialogActions.ConfirmListener getConfirmListener() {
        return mConfirmListener;
    }

    public AlertDialog.Builder createDialogBuilder() {
        return new AlertDialog.Builder(requireActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialogBuilder().create();
    }
}
