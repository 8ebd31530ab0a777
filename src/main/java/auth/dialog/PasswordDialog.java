/*
 * Prompts for a password and hands it to an injected PasswordChecker, bypassing the base
 * verification path. onConfirm is overridden to call checker.check and onCancel to call
 * checker.cancel, so setChecker must be called before either button is used. verifyLicense always
 * returns true and onVerified does nothing. refreshInput prefills the field from
 * CertificateSession when the session is OFFLINE.
 */
package auth.dialog;

import android.app.Activity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.CertificateSession;
import unnamed.ErrorMessages;
import unnamed.UiColors;
import unnamed.CapsuleStrings;
import unnamed.TextFormatter;
import unnamed.PasswordChecker;

public class PasswordDialog extends AuthDialogActivity {
    /**
     * Receives the typed password on confirm and the cancel signal on cancel; it is set through
     * setChecker.
     */
    public PasswordChecker checker;

    /**
     * Uses the base constructor that leaves productId null, and passes no content ID.
     */
    public PasswordDialog(CapsuleStrings props, Activity activity) {
        super(props, activity, null);
    }

    /**
     * Never reached through this class's own onConfirm, which skips the base verify step.
     */
    public boolean verifyLicense() {
        return true;
    }

    /**
     * Only rejects empty input and shows nothing itself; onConfirm reports the failure.
     */
    public boolean validateInput() {
        String input = this.inputField.getText().toString();
        if (input.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public View createContentView() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams tvlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(dpToPx(8, metrics), dpToPx(4, metrics), dpToPx(8, metrics), dpToPx(4, metrics));
        TextView tv = new TextView(this.activity);
        String key = this.getKey();
        // A configured description replaces the whole label; otherwise the text names the password
        // and, when set, the user.
        String label = this.strings.getDescription(key);
        String password = this.strings.getPasswordName(key);
        if (label != null) {
            tv.setText(label);
        } else {
            String name = password;
            if (name == null) {
                name = ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD");
            }

            if (this.userName != null && this.userName.length() > 0) {
                String title = ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD_TOP", new Object[]{this.userName, name});
                tv.setText(title);
            } else {
                String title = ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD_TOP_NO_NAME", new Object[]{name});
                tv.setText(title);
            }
        }

        tv.setTextSize(12.0F);
        tv.setTextColor(UiColors.getLabelTextColor());
        tv.setWidth(295);
        layout.addView(tv);
        this.inputField = new EditText(this.activity);
        if (password != null) {
            this.inputField.setHint(password);
        } else {
            this.inputField.setHint(TextFormatter.format(ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD")));
        }

        this.inputField.setTextSize(15.0F);
        this.inputField.setWidth(290);
        this.inputField.setHeight(35);
        // A password input, so the typed characters are masked.
        this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Enter or Search only hides the keyboard; confirming still needs the OK button.
        this.inputField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    InputMethodManager inputMgr = (InputMethodManager)PasswordDialog.this.activity.getSystemService("input_method");
                    inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                } else {
                    return false;
                }
            }
        });
        layout.addView(this.inputField);
        String purchaseURL = this.strings.getPurchaseUrl(key);
        String supportURL = this.strings.getSupportUrl(key);
        if (purchaseURL != null || supportURL != null) {
            LinearLayout buttonLayout = new LinearLayout(this.activity);
            buttonLayout.setPadding(dpToPx(4, metrics), dpToPx(4, metrics), dpToPx(4, metrics), dpToPx(4, metrics));
            buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero width with weight 1 gives each present button an equal share of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            if (purchaseURL != null) {
                super.createPurchaseButton();
                buttonLayout.addView(this.purchaseButton, lp);
            }

            if (supportURL != null) {
                super.createSupportButton();
                buttonLayout.addView(this.supportButton, lp);
            }

            layout.addView(buttonLayout);
        }

        ScrollView sv = new ScrollView(this.activity);
        sv.setLayoutParams(tvlp);
        sv.addView(layout);
        return sv;
    }

    public String getKey() {
        return "password";
    }

    public String getDialogTitle() {
        String password = this.strings.getPasswordName(this.getKey());
        if (password == null) {
            password = ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD");
        }

        String title = ErrorMessages.getString("LI_DIALOG_TITLE_PASSWORD", new Object[]{password});
        return this.resolveLabel(title);
    }

    public void refreshInput() {
        // Prefills the stored password only in the OFFLINE session state; otherwise the previous
        // text stays.
        if (CertificateSession.getInstance().getStatus() == CertificateSession.Status.OFFLINE) {
            this.inputField.setText(CertificateSession.getInstance().getPassword());
        }

    }

    public void onVerified() {
    }

    /**
     * Replaces the base behaviour, so callback.onCancel is not called; the checker receives the
     * cancel instead.
     */
    public void onCancel() {
        this.checker.cancel();
    }

    /**
     * The error text is built first because it serves both the empty-input case and a checker
     * result of 10032.
     */
    public void onConfirm() {
        String password = this.strings.getPasswordName(this.getKey());
        String msg;
        if (password != null) {
            msg = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", new Object[]{password});
        } else {
            msg = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR");
        }

        if (!this.validateInput()) {
            this.showMessage(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), msg);
        } else {
            // Any result other than 10032 shows nothing here, and this method does not reopen the
            // input dialog.
            int result = this.checker.check(this.inputField.getText().toString());
            if (result == 10032) {
                this.showMessage(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), msg);
            }

        }
    }

    public void setChecker(PasswordChecker checker) {
        this.checker = checker;
    }
}
