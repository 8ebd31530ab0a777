/*
 * Provides the shared flow for licence input dialogs drawn on a host activity. showDialog builds
 * the AlertDialog once, through onCreateDialog and the subclass's createContentView, and refills
 * the input through refreshInput on each show. OK and Cancel are posted through the injected
 * handler to onConfirm and onCancel. onConfirm runs the subclass's validateInput and
 * verifyLicense, then notifies the manager's auth listener; errors become alerts whose OK button
 * reopens the input dialog. Handler, manager and callback arrive through setters and must be set
 * before the buttons are pressed.
 */
package auth.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.os.HandlerCompat;

import auth.error.AuthException;

import java.util.List;

import unnamed.ErrorMessages;
import unnamed.LicenseManager;
import unnamed.UiColors;
import unnamed.CapsuleStrings;
import unnamed.LicenseUiCallback;

/**
 * Base for input dialogs shown on the supplied activity (a helper object, not an activity of its
 * own). Subclasses supply the key, title, content
 * view, input check and verification.
 */
public abstract class AuthDialogActivity {
    /**
     * Null when built through the constructor without a product ID; LicenseIdDialog passes it to
     * the manager's context for the hyphen interval and ID length, and to the authorization call.
     */
    public final String productId;
    /**
     * Created by each subclass's createContentView, so it stays null until the dialog has been
     * built; refreshInput and validateInput both read it.
     */
    public EditText inputField;
    public EditText passwordInput;
    public CheckBox saveUserIdCheckBox;
    public CheckBox savePasswordCheckBox;
    public CheckBox autoAuthCheckBox;
    /**
     * Filled by createPurchaseButton and createSupportButton; a subclass adds these buttons to its
     * own layout after calling those methods.
     */
    public Button purchaseButton;
    public Button supportButton;
    public final CapsuleStrings strings;
    public final Activity activity;
    /**
     * Supplies the auth context read by onConfirm and by LicenseIdDialog, so setManager must be
     * called before the user confirms.
     */
    public LicenseManager manager;
    /**
     * Receives the OK and Cancel work; while it is null, the buttons close the dialog without ever
     * reaching onConfirm or onCancel.
     */
    public Handler handler;
    /**
     * Passed on to the manager by LicenseIdDialog.verifyLicense.
     */
    public List items;
    /**
     * When non-empty, subclasses insert it into the top label text.
     */
    public String userName;
    public String contentId;
    /**
     * Built lazily by showDialog and then reused for every later show.
     */
    public Dialog dialog;
    /**
     * Receives onCancel, and is handed to the auth listener after a successful verification.
     */
    public LicenseUiCallback callback;

    /**
     * Leaves productId null, for dialogs such as PasswordDialog that need no product.
     */
    public AuthDialogActivity(CapsuleStrings strings, Activity activity, String contentId) {
        this.strings = strings;
        this.productId = null;
        this.activity = activity;
        this.contentId = contentId;
    }

    public AuthDialogActivity(CapsuleStrings strings, String productId, Activity activity, String contentId) {
        this.strings = strings;
        this.productId = productId;
        this.activity = activity;
        this.contentId = contentId;
    }

    public abstract String getKey();

    public abstract boolean validateInput();

    public abstract View createContentView();

    /**
     * Not cancellable, so the back key and touches outside do not close it; only OK or Cancel do.
     * The built dialog is also stored in dialog, which is where showDialog looks for it.
     */
    public Dialog onCreateDialog(int id) {
        this.dialog = new AlertDialog.Builder(this.activity)
                .setCancelable(false)
                .setTitle(this.getDialogTitle())
                .setView(this.createContentView())
                .setPositiveButton(ErrorMessages.getString("LI_COMMON_BUTTON_OK"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                // The confirm work is posted, not run inside the click callback,
                                // so it runs in a later message on the handler's thread; the
                                // Cancel button below follows the same pattern.
                                if (AuthDialogActivity.this.handler != null) {
                                    AuthDialogActivity.this.handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    onConfirm();
                                                }
                                            }
                                    );
                                }
                            }
                        })
                .setNegativeButton(
                        ErrorMessages.getString("LI_COMMON_BUTTON_CANCEL"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                if (AuthDialogActivity.this.handler != null) {
                                    AuthDialogActivity.this.handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    onCancel();
                                                }
                                            }
                                    );
                                }
                            }
                        }
                ).create();
        return this.dialog;
    }

    /**
     * Maps an error code to a localized message, and several codes share one text (600 to 603 all
     * give the cannot-connect message). Any unlisted code returns null, which is the signal
     * showError uses to fall back. Subclasses may override single codes, as LicenseIdDialog does
     * for 620.
     */
    public CharSequence getErrorMessage(int err) {
        switch (err) {
            case 511:
                return ErrorMessages.getString("LI_COMM_PROXY_AUTH_FAILED");	// プロキシ認証エラー
            case 600:
            case 601:
            case 602:
            case 603:
                return ErrorMessages.getString("LI_AUTH_ERROR_CANNOT_CONNECT");
            case 604:
            case 606:
                return ErrorMessages.getString("LI_AUTH_ERROR_BAD_RESPONSE");
            case 605:
            case 607:
                return ErrorMessages.getString("LI_AUTH_ERROR_NOT_PURCHASE");
            case 613:
                return ErrorMessages.getString("LI_AUTH_ERROR_NOT_AVAILABLE");
            case 614:
                return ErrorMessages.getString("LI_AUTH_ERROR_MAX_PC");
            case 615:
                return ErrorMessages.getString("LI_AUTH_ERROR_ISSUE_CREDITS");
            case 616:
                return ErrorMessages.getString("LI_AUTH_ERROR_ISSUE_BEFORE_START");
            case 617:
                return ErrorMessages.getString("LI_AUTH_ERROR_ISSUE_AFTER_END");
            case 618:
                return ErrorMessages.getString("LI_AUTH_ERROR_COMMODITYINFO_NOT_FOUND");
            case 619:
            case 623:
                return ErrorMessages.getString("LI_AUTH_ERROR_NOT_PURCHASE");
            case 620:
                return ErrorMessages.getString("LI_AUTH_ERROR_FOR_OTHER_CONTENT");
            case 621:
                return ErrorMessages.getString("LI_AUTH_ERROR_UNALLOWABLE_TIMELAG");
            case 622:
                return ErrorMessages.getString("LI_AUTH_ERROR_USER_ID_OR_PASSWORD");
            case 1209:
            case 1216:
            case 1222:
            case 1229:
                return ErrorMessages.getString("LI_AUTH_ERROR_NOT_FOUND");
            case 1239:
                return ErrorMessages.getString("LI_AUTH_ERROR_NOT_EFFECTIVE");	//ライセンスが未だ有効ではない、もしくは無効になっています。
            case 1241:
            case 1243:
            case 1244:
                return ErrorMessages.getString("LI_AUTH_ERROR_NOT_EFFECTIVE"); // ライセンスが未だ有効ではない、もしくは無効になっています。
            case 1242:
                return ErrorMessages.getString("LI_LICSVR_LICENSE_NOT_AVAILABLE");
        }

        return null;
    }

    /**
     * Called by showDialog before each show, so the reused dialog's input is refreshed from the
     * current session state every time it appears.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        this.refreshInput();
    }

    /**
     * Shows the input dialog on the given activity, building it the first time and refilling its
     * input each time.
     */
    public void showDialog(final int id) {
        // The dialog is created only on first use; later calls reuse it, so its views, and any
        // text refreshInput does not overwrite, persist between shows.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (AuthDialogActivity.this.dialog == null) {
                    onCreateDialog(id);
                }
                onPrepareDialog(id, AuthDialogActivity.this.dialog);
                AuthDialogActivity.this.dialog.show();
            }
        };
        // Dialogs must be built and shown on the main thread, so a call from any other thread is
        // posted to a handler on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            HandlerCompat.createAsync(Looper.getMainLooper()).post(r);
        }
    }

    public abstract String getDialogTitle();

    public abstract void refreshInput();

    public abstract boolean verifyLicense() throws AuthException;

    /**
     * Returns the title configured in strings for this dialog's key, or the given computed default
     * when no title is set.
     */
    public String resolveLabel(String fallback) {
        String label = this.strings.getTitle(this.getKey());
        return label == null ? fallback : label;
    }

    public abstract void onVerified();

    /**
     * Requires callback to have been set with setCallback.
     */
    public void onCancel() {
        this.callback.onCancel();
    }

    /**
     * If validateInput fails, nothing more happens here; LicenseIdDialog's version shows its own
     * message first. On success, onVerified runs before the auth listener is told, so subclass
     * state is already updated when the listener sees the callback.
     */
    public void onConfirm() {
        if (this.validateInput()) {
            try {
                // A false result without an exception gets the generic unknown-error message.
                if (!this.verifyLicense()) {
                    this.showMessage(ErrorMessages.getString("LI_AUTH_ERROR_TITLE"), ErrorMessages.getString("LI_AUTH_ERROR_UNKNOWN"));
                } else {
                    this.onVerified();
                    this.manager.context.authListener.onAuthorized(this.activity, this.callback);
                }
            } catch (AuthException ex) {
                this.showError(ex);
            }

        }
    }

    /**
     * Prefers the mapped text from getErrorMessage. Only an unmapped code falls back to the
     * exception's own message, or, when that is empty, to the unknown-error text with the code
     * appended: code 999 with no message shows the unknown text followed by " [999]".
     */
    public void showError(AuthException ex) {
        CharSequence msg;
        if (ex.getMessage() != null && ex.getMessage().length() != 0) {
            msg = this.getErrorMessage(ex.getErrorCode());
            if (msg == null) {
                msg = ex.getMessage();
            }
        } else {
            msg = this.getErrorMessage(ex.getErrorCode());
            if (msg == null) {
                msg = ErrorMessages.getString("LI_AUTH_ERROR_UNKNOWN") + " [" + String.valueOf(ex.getErrorCode()) + "]";
            }
        }

        this.showMessage(ErrorMessages.getString("LI_AUTH_ERROR_TITLE"), msg.toString());
    }

    /**
     * Rounds to the nearest pixel: 4 dp at density 2.625 gives 10.5 + 0.5 = 11.0, which is cast to
     * 11 px.
     */
    public static int dpToPx(int dp, DisplayMetrics metrics) {
        return (int)(dp * metrics.density + 0.5F);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setManager(LicenseManager manager) {
        this.manager = manager;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCallback(LicenseUiCallback callback) {
        this.callback = callback;
    }

    /**
     * Can be called from any thread. Off the main thread the alert is posted to the main looper;
     * on it, the alert is shown at once. The two cases are told apart by comparing thread ids.
     */
    public void showMessage(final String title, final String message) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AuthDialogActivity.this.showAlertDialog(title, message);
            }
        };
        Looper mainLooper = Looper.getMainLooper();

        Handler h = HandlerCompat.createAsync(mainLooper);
        if (Thread.currentThread().getId() != mainLooper.getThread().getId()) {
            // メインスレッドでないので、暗黙的にメインループで実行してもらうようにする。
            h.post(r);
            return;
        }
        // メインスレッドなので今すぐ実行する。
        r.run();
    }

    /**
     * Pressing OK reopens the input dialog through showDialog(0), so after any message the user
     * returns to the same reused dialog, with refreshInput run again first.
     */
    public final void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ErrorMessages.getString("LI_COMMON_BUTTON_OK"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AuthDialogActivity.this.showDialog(0);
                            }
                        })
                .show();
    }

    /**
     * Subclasses call this only when getPurchaseUrl returns non-null for the key; the label falls
     * back to the common purchase text.
     */
    public void createPurchaseButton() {
        this.purchaseButton = new Button(this.activity);
        this.purchaseButton.setTextSize(10.0F);
        this.purchaseButton.setTextColor(UiColors.getButtonTextColor());

        String key = this.getKey();
        String label = this.strings.getPurchaseLabel(key);
        if (label != null) {
            this.purchaseButton.setText(label);
        } else {
            this.purchaseButton.setText(ErrorMessages.getString("LI_COMMON_BUTTON_PURCHASE"));
        }

        // The URL is parsed once, while the button is built, and reused for every click.
        final Uri uri = Uri.parse(this.strings.getPurchaseUrl(key));
        this.purchaseButton.setGravity(Gravity.CENTER);
        this.purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the URL with an ACTION_VIEW intent started from the host activity.
                Intent i = new Intent("android.intent.action.VIEW", uri);
                AuthDialogActivity.this.activity.startActivity(i);
            }
        });
    }

    /**
     * Built like the purchase button, and likewise only called when a support URL is configured.
     */
    public void createSupportButton() {
        this.supportButton = new Button(this.activity);
        this.supportButton.setTextSize(10.0F);
        this.supportButton.setTextColor(UiColors.getButtonTextColor());

        String key = this.getKey();
        String label = this.strings.getSupportLabel(key);
        if (label != null) {
            this.supportButton.setText(label);
        } else {
            this.supportButton.setText(ErrorMessages.getString("LI_COMMON_BUTTON_SUPPORT"));
        }

        this.supportButton.setGravity(Gravity.CENTER);
        this.supportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the purchase button, the support URL is looked up and parsed again on
                // every click.
                Uri uri = Uri.parse(strings.getSupportUrl(getKey()));
                Intent i = new Intent("android.intent.action.VIEW", uri);
                activity.startActivity(i);
            }
        });
    }
}
