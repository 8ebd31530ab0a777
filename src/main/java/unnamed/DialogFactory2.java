/*
 * Builds non-cancelable alert dialogs from resource ids. Both public factories go through the
 * private builder, which sets the title, the message, the two buttons with their click listeners
 * and setCancelable(false). The check-box variant also adds a CheckBox as the dialog's custom view
 * before create().
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Builds the sign-in SDK's confirmation dialogs (not cancelable: the user answers with a button).
 */
public final class DialogFactory2 {
    private DialogFactory2() {
    }

    public static AlertDialog createDialog(Context context, int titleId, int messageId, int positiveId,
                                           int negativeId, DialogInterface.OnClickListener positive,
                                           DialogInterface.OnClickListener negative) {
        return builder(context, titleId, messageId, positiveId, negativeId, positive, negative).create();
    }

    /** The same dialog with a check box under the message. */
    public static AlertDialog createConfirmDialogWithCheckBox(Context context, int titleId, int messageId,
                                                              int positiveId, int negativeId, int checkBoxId,
                                                              boolean checked,
                                                              DialogInterface.OnClickListener positive,
                                                              DialogInterface.OnClickListener negative,
                                                              CompoundButton.OnCheckedChangeListener checkedChange) {
        // A new check box is made on each call. Its starting state is set before the listener is
        // attached, so setChecked(checked) does not fire checkedChange.
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkBoxId);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(checkedChange);
        // setView puts the check box in the dialog's custom content area, below the message.
        return builder(context, titleId, messageId, positiveId, negativeId, positive, negative)
                .setView(checkBox)
                .create();
    }

    private static AlertDialog.Builder builder(Context context, int titleId, int messageId, int positiveId,
                                               int negativeId, DialogInterface.OnClickListener positive,
                                               DialogInterface.OnClickListener negative) {
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // user can close it only with a button.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(positiveId, positive)
                .setNegativeButton(negativeId, negative)
                .setCancelable(false);
    }
}
