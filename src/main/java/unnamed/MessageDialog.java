/*
 * Builds a simple alert dialog whose title, message and positive button text are Android string
 * resource IDs stored in the fragment's argument bundle. The factory methods fill the bundle, and
 * createDialogBuilder reads it back through the getters. A resource ID of 0 means that part is
 * left out. Optional arrays of further resource IDs are resolved to strings and passed as format
 * arguments to the title or message resource.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;

public class MessageDialog extends ChangeModeDialog
{
    /**
     * Either ID array may be null; the getters then return null and the plain resource is used
     * without formatting.
     */
    public static Bundle createArguments(final int titleResId, final int[] titleArgResIds, final int messageResId, final int[] messageArgResIds, final int positiveBtnTextResId) {
        final Bundle bundle = new Bundle();
        bundle.putInt("STATE_KEY_TITLE_RES_ID", titleResId);
        bundle.putIntArray("STATE_KEY_TITLE_ARGS_RES_IDS", titleArgResIds);
        bundle.putInt("STATE_KEY_MESSAGE_RES_ID", messageResId);
        bundle.putIntArray("STATE_KEY_MESSAGE_ARGS_RES_IDS", messageArgResIds);
        bundle.putInt("STATE_KEY_POSITIVE_BTN_TEXT_RES_ID", positiveBtnTextResId);
        return bundle;
    }
    
    /**
     * Uses the shared OK label for the positive button.
     */
    public static MessageDialog newInstance(final int titleResId, final int messageResId) {
        return newInstanceWithPositiveText(titleResId, messageResId, R.string.button_ok);
    }
    
    public static MessageDialog newInstanceWithArgs(final int titleResId, final int[] titleArgResIds, final int messageResId, final int[] messageArgResIds, final int positiveBtnTextResId) {
        final MessageDialog messageDialog = new MessageDialog();
        messageDialog.setArguments(createArguments(titleResId, titleArgResIds, messageResId, messageArgResIds, positiveBtnTextResId));
        return messageDialog;
    }
    
    public static MessageDialog newInstanceWithPositiveText(final int titleResId, final int messageResId, final int positiveBtnTextResId) {
        // Passes null argument arrays, so the title and message are shown unformatted.
        return newInstanceWithArgs(titleResId, null, messageResId, null, positiveBtnTextResId);
    }
    
    @Override
    public AlertDialog.Builder createDialogBuilder() {
        final AlertDialog.Builder dialogBuilder = super.createDialogBuilder();
        final int titleResId = this.getTitleResId();
        if (titleResId != 0) {
            final int[] titleArgResIds = this.getTitleArgResIds();
            // An empty array counts as null: the resource is set directly, so any format
            // placeholders in it appear as written.
            if (titleArgResIds != null && titleArgResIds.length != 0) {
                dialogBuilder.setTitle(this.getString(titleResId, this.resolveStrings(titleArgResIds)));
            }
            else {
                dialogBuilder.setTitle(titleResId);
            }
        }
        final int messageResId = this.getMessageResId();
        if (messageResId != 0) {
            final int[] messageArgResIds = this.getMessageArgResIds();
            if (messageArgResIds != null && messageArgResIds.length != 0) {
                dialogBuilder.setMessage(this.getString(messageResId, this.resolveStrings(messageArgResIds)));
            }
            else {
                dialogBuilder.setMessage(messageResId);
            }
        }
        // A missing bundle or a stored 0 falls back to the OK label, so the dialog always has a
        // positive button.
        final int positiveBtnTextResId = this.getArguments() == null ? 0 : this.getArguments().getInt("STATE_KEY_POSITIVE_BTN_TEXT_RES_ID", 0);
        // The click handler only logs; the alert dialog's own button handling dismisses the
        // dialog.
        dialogBuilder.setPositiveButton(positiveBtnTextResId != 0 ? positiveBtnTextResId : R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                Log.v("MessageDialog: click button_ok");
            }
        });
        return dialogBuilder;
    }
    
    /**
     * Returns null both when no bundle is set and when the array was stored as null.
     */
    public int[] getMessageArgResIds() {
        int[] intArray;
        if (this.getArguments() == null) {
            intArray = null;
        }
        else {
            intArray = this.getArguments().getIntArray("STATE_KEY_MESSAGE_ARGS_RES_IDS");
        }
        return intArray;
    }
    
    /**
     * Returns zero, the value meaning no message, when there is no bundle or no stored key.
     */
    public int getMessageResId() {
        if (this.getArguments() == null) {
            return 0;
        }
        return this.getArguments().getInt("STATE_KEY_MESSAGE_RES_ID", 0);
    }
    
    public int[] getTitleArgResIds() {
        int[] intArray;
        if (this.getArguments() == null) {
            intArray = null;
        }
        else {
            intArray = this.getArguments().getIntArray("STATE_KEY_TITLE_ARGS_RES_IDS");
        }
        return intArray;
    }
    
    public int getTitleResId() {
        if (this.getArguments() == null) {
            return 0;
        }
        return this.getArguments().getInt("STATE_KEY_TITLE_RES_ID", 0);
    }
    
    /**
     * Looks up each ID in order so the strings keep their positions. For example, IDs {a, b} fill
     * %1$s with a's text and %2$s with b's.
     */
    public String[] resolveStrings(final int[] resIds) {
        final String[] strings = new String[resIds.length];
        for (int i = 0; i < resIds.length; ++i) {
            strings[i] = this.getString(resIds[i]);
        }
        return strings;
    }
}
