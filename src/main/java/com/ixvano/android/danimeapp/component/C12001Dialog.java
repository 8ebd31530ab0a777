/*
 * Shows an error dialog with a message and a tappable help link. Tapping the link opens the help
 * page in StoreActivity and finishes the host activity; the OK button and cancelling also finish
 * it. show builds the message, turns the link text into a link with Linkify using the link string
 * itself as the pattern, and installs C12001Movement to handle touches. It then creates, shows and
 * resizes the dialog, and returns null if the window cannot be shown.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.util.ContextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ViewInflateKt;

public class C12001Dialog extends ResizableDialog {

    private final Activity mActivity;
    private AlertDialog mDialog;

    public C12001Dialog(final Activity activity) {
        mActivity = activity;
    }

    @Nullable
    public AlertDialog show(@StringRes int title, @StringRes int messageFormat, String messageText, String messageArg) {
        // A non-empty messageText is used verbatim; otherwise messageFormat is formatted with
        // messageArg.
        String message = TextUtils.isEmpty(messageText) ? mActivity.getString(messageFormat, messageArg) : messageText;

        View view = ViewInflateKt.lateinitViewNonNullFunc(mActivity.getLayoutInflater(), R.layout.dialog_c12001,null);
        final TextView link = view.findViewById(R.id.c12001_link);
        final TextView messageView = view.findViewById(R.id.c12001_message);
        messageView.setText(message);
        link.setText(mActivity.getString(R.string.dialog_c12001_link));
        // The link string is compiled as a regular expression, and the empty scheme and transform
        // give the span an empty URL. Navigation is done by C12001Movement, not by the span.
        Linkify.addLinks(link, Pattern.compile(mActivity.getString(R.string.dialog_c12001_link)), "", null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(final Matcher match, final String url) {
                return "";
            }
        });
        link.setMovementMethod(new C12001Movement(mActivity));

        AlertDialog.Builder builder = new DialogBuilder(mActivity)
                .setTitle(title)
                .setPositiveButton(R.string.button_ok, ContextUtils.finishListener(mActivity))
                .setOnCancelListener(ContextUtils.finishCancelListener(mActivity))
                .setView(view);

        try {
            mDialog = builder.create();
            new DialogWrapper(mDialog).showDialogOn(mActivity);
        } catch (WindowManager.BadTokenException ex) {
            return null;
        }
        resize(mActivity, mDialog);

        // Touches outside the dialog do not dismiss it; back still triggers the cancel listener,
        // which finishes the activity.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    /**
     * Any ACTION_UP inside the TextView's bounds, not just on the link text, opens the help page.
     * Releases outside the bounds clear the selection and fall back to the default link handling.
     */
    public class C12001Movement extends LinkMovementMethod {
        private final Activity mActivity;

        public C12001Movement(final Activity activity) {
            super();
            mActivity = activity;
        }

        @Override
        public boolean onTouchEvent(final TextView textView, final Spannable spannable, final MotionEvent motionEvent) {
            boolean ret = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Touch coordinates are relative to the view, so negative values mean the release
                // happened left of or above it.
                if ((motionEvent.getX() < 0) || (motionEvent.getY() < 0)) {
                    Selection.removeSelection(spannable);
                    ret = super.onTouchEvent(textView, spannable, motionEvent);
                } else if ((textView.getWidth() < motionEvent.getX()) || (textView.getHeight() < motionEvent.getY())) {
                    Selection.removeSelection(spannable);
                    ret = super.onTouchEvent(textView, spannable, motionEvent);
                } else {
                    // Sets the flag on the application singleton before leaving PlayerActivity.
                    if (mActivity instanceof PlayerActivity) {
                        MyApplication.getInstance().mPlayerActivityIsStopping = true;
                    }

                    final Intent intent = new Intent(mActivity, StoreActivity.class);
                    final String uri = AccessPoint.getUrl(R.id.url_help_c1_2001);
                    intent.putExtra("url", uri);
                    mActivity.startActivity(intent);
                    // The host activity finishes right after StoreActivity starts, and ret stays
                    // false for this case.
                    mActivity.finish();
                }
            } else {
                // Down and move events keep the default link handling.
                ret = super.onTouchEvent(textView, spannable, motionEvent);
            }
            return ret;
        }
    }
}
