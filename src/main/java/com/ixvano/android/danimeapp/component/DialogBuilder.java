package com.ixvano.android.danimeapp.component;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The builder every dialog of the app starts from.
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context);
    }
}
