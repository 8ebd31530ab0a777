/*
 * Collects a licence ID, checks its hyphen layout and length against values from the manager's
 * context, and normalizes it into licenseKey. verifyLicense then passes licenseKey to
 * manager.authorizeLicenseId together with productId and items. validateInput must therefore
 * succeed before verifyLicense runs, an order the base onConfirm keeps. refreshInput prefills the
 * field from CertificateSession when the session status is LICENSE_ID. The content view adds
 * purchase and support buttons only for URLs that are configured.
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

import auth.error.AuthException;

import java.io.UnsupportedEncodingException;

import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;

import unnamed.CertificateSession;
import unnamed.ErrorMessages;
import unnamed.UiColors;
import unnamed.CapsuleStrings;
import unnamed.TextFormatter;

public class LicenseIdDialog extends AuthDialogActivity {
    /**
     * The normalized ID: hyphens removed, upper-cased and padded when shorter than 42. It stays
     * null until validateInput succeeds.
     */
    public String licenseKey;

    /**
     * For code 620, a configured licence name is inserted into the alternative message; with no
     * name, or for any other code, the base mapping is used.
     */
    @Override
    public CharSequence getErrorMessage(int err) {
        if (err == 620) {
            String id = this.strings.getLicenseName(this.getKey());
            if (id != null && !id.isEmpty()) {
                String alt = ErrorMessages.getString("LI_AUTH_ERROR_FOR_OTHER_CONTENT_ALT", new Object[]{
                    TextFormatter.format(id)});
                return alt;
            } else {
                return super.getErrorMessage(err);
            }
        }
        return super.getErrorMessage(err);
    }

    /**
     * Shows a message and returns false on empty input, a misplaced hyphen or a wrong length; on
     * success it stores the normalized ID in licenseKey.
     */
    public boolean validateInput() {
        String input = this.inputField.getText().toString();
        if (input.length() == 0) {
            String productName = this.strings.getLicenseName(this.getKey());
            String msg;
            if (productName != null && !productName.isEmpty()) {
                msg = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", new Object[]{productName});
            } else {
                msg = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
            }

            this.showMessage(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), msg);
            return false;
        } else {
            int licenseLength;
            // A zero from the context means no interval is set for the product, so 6 is used.
            if ((licenseLength = this.manager.context.getHyphenInterval(this.productId)) == 0) {
                licenseLength = 6;
            }

            // Each group plus its hyphen spans interval characters, so hyphens belong at indices
            // interval-1, 2*interval-1, and so on.
            int interval = licenseLength + 1;

            // every group of characters must be followed by a hyphen
            int groups = input.length() / interval;
            // Only complete groups are checked. For "ABCDEF-GHIJKL" (length 13, interval 7),
            // groups is 1 and index 6 must be '-', while the trailing group needs no hyphen.
            // "ABCDEFGHIJKL" fails because index 6 is 'G'.
            for (int i = 1; i <= groups; ++i) {
                int pos = i * interval - 1;
                if (pos < 0 || pos >= input.length()) {
                    break;
                }
                if (input.charAt(pos) != '-') {
                    this.showMessage(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_ID_HYPHEN"));
                    return false;
                }
            }

            // Every hyphen is removed and letters are upper-cased, so the length check counts only
            // the ID characters.
            String str = input.replaceAll(String.valueOf('-'), "").toUpperCase();
            int constLength;
            // Zero again means unset, giving the default length of 42.
            if ((constLength = this.manager.context.getLicenseIdLength(this.productId)) == 0) {
                constLength = 42;
            }

            // With the default of 42, "ABCDEF-GHIJKL" strips to 12 characters and is rejected; a
            // product configured with length 12 would accept it and pad it below.
            if (str.length() != constLength) {
                String productName = this.strings.getLicenseName(this.getKey());
                String msg;
                if (productName != null && !productName.isEmpty()) {
                    msg = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", new Object[]{productName});
                } else {
                    msg = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
                }

                this.showMessage(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), msg);
                return false;
            } else {
                // short license ids are padded to 42 characters with a hash of themselves
                if (str.length() < 42) {
                    CryptoJni crypto = new CryptoJni();
                    String stHash;

                    try {
                        byte[] bytes = str.getBytes("UTF-8");
                        // The digest comes from encryptData with Algorithm.eSHA256 and
                        // CipherMode.nothing, then goes through encryptBase64, and the resulting
                        // bytes are read back as UTF-8 text.
                        byte[] hash = crypto.encryptBase64(crypto.encryptData(CryptoJni.Algorithm.eSHA256, CryptoJni.CipherMode.nothing, null, null, bytes));
                        stHash = new String(hash, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        stHash = null;
                    }

                    // If no hash text was produced, the method returns false without showing any
                    // message.
                    if (stHash == null || stHash.length() == 0) {
                        return false;
                    }
                    // Strips '0', '+' and '/' from the hash text, upper-cases it, appends it and
                    // keeps the first 42 characters, so a 12-character ID gets 30 hash characters.
                    str = (str + stHash.replace("0", "").replace("+", "").replace("/", "").toUpperCase()).substring(0, 42);
                }

                this.licenseKey = str;
                return true;
            }
        }
    }

    /**
     * Builds a scrolling vertical layout: a greeting that includes userName when set, a
     * description or default licence text, the ID field, and an optional row of purchase and
     * support buttons.
     */
    public View createContentView() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams tvlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(dpToPx(8, metrics), dpToPx(4, metrics), dpToPx(8, metrics), dpToPx(4, metrics));
        TextView tvtop = new TextView(this.activity);
        String title;
        if (this.userName != null && this.userName.length() > 0) {
            title = ErrorMessages.getString("LI_DIALOG_LABEL_TOP", new Object[]{this.userName});
            tvtop.setText(title);
        } else {
            title = ErrorMessages.getString("LI_DIALOG_LABEL_TOP_NO_NAME");
            tvtop.setText(title);
        }

        tvtop.setTextSize(12.0F);
        tvtop.setTextColor(UiColors.getLabelTextColor());
        // setWidth and setHeight take pixels, so these sizes are not scaled by density, unlike the
        // padding.
        tvtop.setWidth(295);
        layout.addView(tvtop);
        TextView tvbottom = new TextView(this.activity);
        String key = this.getKey();
        String label = this.strings.getDescription(key);
        String productName = this.strings.getLicenseName(this.getKey());
        if (label != null) {
            tvbottom.setText(label);
        } else {
            String name = productName;
            if (name == null) {
                name = ErrorMessages.getString("LI_DIALOG_LABEL_LICENSE");
            }

            title = ErrorMessages.getString("LI_DIALOG_LABEL_BOTTOM_LICENSE", new Object[]{name});
            tvbottom.setText(title);
        }

        tvbottom.setPadding(0, dpToPx(8, metrics), 0, 0);
        tvbottom.setTextSize(12.0F);
        tvbottom.setTextColor(UiColors.getLabelTextColor());
        tvbottom.setWidth(295);
        layout.addView(tvbottom);
        this.inputField = new EditText(this.activity);
        // The configured licence name serves as the hint; otherwise the formatted default label is
        // shown.
        if (productName != null) {
            this.inputField.setHint(productName);
        } else {
            this.inputField.setHint(TextFormatter.format(ErrorMessages.getString("LI_DIALOG_LABEL_LICENSE")));
        }

        this.inputField.setTextSize(15.0F);
        this.inputField.setWidth(290);
        this.inputField.setHeight(35);
        // A plain text input, so the ID stays visible as it is typed.
        this.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        this.inputField.setSingleLine(true);
        // Enter or Search hides the soft keyboard and consumes the key, so it neither adds text
        // nor presses OK.
        this.inputField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    InputMethodManager inputMgr = (InputMethodManager)LicenseIdDialog.this.activity.getSystemService("input_method");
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
        // The row is added only when at least one URL is configured, and each button only when its
        // own URL is present.
        if (purchaseURL != null || supportURL != null) {
            LinearLayout buttonLayout = new LinearLayout(this.activity);
            buttonLayout.setPadding(5, 3, 5, 0);
            buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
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

        // Wrapped in a ScrollView so the content stays reachable on short screens or while the
        // keyboard is showing.
        ScrollView sv = new ScrollView(this.activity);
        sv.setLayoutParams(tvlp);
        sv.addView(layout);
        return sv;
    }

    /**
     * Key used to look up every configured string for this dialog.
     */
    public String getKey() {
        return "licenseid";
    }

    /**
     * Builds the default title from the licence name, then lets a title configured for the key
     * replace it.
     */
    public String getDialogTitle() {
        String name = this.strings.getLicenseName(this.getKey());
        if (name == null) {
            name = ErrorMessages.getString("LI_DIALOG_LABEL_LICENSE");
        }

        String title = ErrorMessages.getString("LI_DIALOG_TITLE_LICENSEID", new Object[]{name});
        return this.resolveLabel(title);
    }

    public void refreshInput() {
        // Prefills only in the LICENSE_ID state; otherwise the field keeps the text it had from
        // the last show.
        if (CertificateSession.getInstance().getStatus() == CertificateSession.Status.LICENSE_ID) {
            this.inputField.setText(CertificateSession.getInstance().getLicenseId());
        }

    }

    /**
     * Relies on licenseKey having been set by a successful validateInput.
     */
    public boolean verifyLicense() throws AuthException {
        return this.manager.authorizeLicenseId(this.productId, this.licenseKey, this.items, null, null);
    }

    /**
     * No extra step is needed here; the base onConfirm notifies the auth listener next.
     */
    public void onVerified() {
    }

    public LicenseIdDialog(CapsuleStrings props, String productId, Activity activity, String contentId) {
        super(props, productId, activity, contentId);
    }
}
