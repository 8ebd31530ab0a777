/*
 * Builds a mode-switch confirmation from four string resource ids. configure stores the ids in the
 * arguments bundle, and createDialogBuilder reads them back to set the title, the message and two
 * buttons that forward to the confirm listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Bundle;

/**
 * A mode-switch confirmation with OK and cancel buttons, reported to the confirm listener.
 */
public class DialogActions extends ChangeModeDialog {

    public interface ConfirmListener {
        void onPositiveSelected();

        void onNegativeSelected();
    }

    /**
     * Returns this so the call can be chained. It must run before the dialog is built, because
     * createDialogBuilder reads all four ids back from these arguments.
     */
    public DialogActions configure(int titleResId, int messageResId, int positiveResId, int negativeResId) {
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putInt("message", messageResId);
        args.putInt("positive", positiveResId);
        args.putInt("negative", negativeResId);
        setArguments(args);
        return this;
    }

    @Override
    public AlertDialog.Builder createDialogBuilder() {
        Bundle args = requireArguments();
        // Not cancelable, so the dialog closes only through one of the two buttons.
        setCancelable(false);
        return super.createDialogBuilder()
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("positive"), (dialog, which) -> {
                    // With no listener set, a button press just closes the dialog and nothing is
                    // reported.
                    if (getConfirmListener() != null) {
                        getConfirmListener().onPositiveSelected();
                    }
                })
                .setNegativeButton(args.getInt("negative"), (dialog, which) -> {
                    if (getConfirmListener() != null) {
                        getConfirmListener().onNegativeSelected();
                    }
                });
    }
}
