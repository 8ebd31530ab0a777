/*
 * Builds a login dialog with an ID field and a masked password field, and sends both to the
 * license manager for authorization. createContentView creates inputField and passwordInput, and
 * validateInput, verifyLicense, refreshInput and onVerified read them, so it must run first. The
 * isOptionA, isOptionB and isOptionC flags control whether up to three check boxes are created:
 * save ID, save password and auto-authenticate. Any of these boxes may be null, and each use
 * checks for that. The auto-auth box is enabled, and stored true, only while the password box is
 * ticked and the ID box is absent or ticked; the initial setup, both toggle handlers and
 * onVerified all apply this rule. A stored password is passed through PasswordCodec both when it
 * is saved and when it is loaded.
 */
package auth.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.ralbedor.android.cypherdrm.license.util.SaveProperty;

import auth.error.AuthException;
import unnamed.CapsuleStrings;
import unnamed.CertificateSession;
import unnamed.UiColors;
import unnamed.ErrorMessages;
import unnamed.TextFormatter;
import unnamed.PasswordCodec;

public class UserIdPasswordDialog extends AuthDialogActivity {

	/**
	 * Passes every argument to the base class; the fields and check boxes stay unset until
	 * createContentView runs.
	 */
	public UserIdPasswordDialog(CapsuleStrings properties, String productId, Activity activity, String contentId) {
		super(properties, productId, activity, contentId);
	}

	/* (非 Javadoc)
	 * @see auth.dialog.AuthDialogActivity#getErrorMessage(int)
	 */
	@Override
	public CharSequence getErrorMessage(int errorCode) {
		// For code 622, the base message is used unless at least one of the ID or password labels
		// is customised (non-null and non-empty). In that case both labels are named, and any
		// label without a custom value uses its default text. For example, a custom ID label alone
		// gives a message with that label plus the default password label.
		if (errorCode == 622) {
			// 認証例外
			String userid = strings.getUserIdLabel(getKey());
			String password = strings.getPasswordName(getKey());
			if(( userid == null || userid.isEmpty()) && ( password == null || password.isEmpty()) ) {
				// 認証エラー時のメッセージをプロパティで差し替えていなければ、システムのデフォルトメッセージを返す
				return super.getErrorMessage(errorCode);
			} else {
				return ErrorMessages.getString("LI_AUTH_ERROR_USER_ID_OR_PASSWORD_ALT",
					userid == null || userid.isEmpty() ? ErrorMessages.getString("LI_DIALOG_LABEL_USER_ID") : userid,
					password == null || password.isEmpty() ? ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD") : password);
			}
		} else {
			return super.getErrorMessage(errorCode);
		}
	}

	@Override
	public boolean verifyLicense() throws AuthException {
		// Sends the raw text of both fields. Only the stored copy of the password goes through
		// PasswordCodec; this call passes the typed text as it is.
		return this.manager.authorizeLicenseId(this.productId , null , this.items ,
				this.inputField.getText().toString(), this.passwordInput.getText().toString());
	}

	@Override
	public boolean validateInput() {
		// The ID is checked first, so when both fields are empty only the ID message is shown.
		// Each empty field gets a message naming its custom label, or a generic one when the label
		// is null, and the method returns false.
		if (this.inputField.getText().toString().length() == 0) {
			String userid = strings.getUserIdLabel(getKey());
	    	String errorMessage = null;
			if (userid != null) {
				errorMessage = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", userid);
			} else {
				errorMessage = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR");
			}
			showMessage(
				ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
				errorMessage);
			return false;
		}

    	if (this.passwordInput.getText().toString().length() == 0) {
    		String password = strings.getPasswordName(getKey());
        	String errorMessage = null;
        	if (password != null) {
        		errorMessage = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", password);
        	} else {
        		errorMessage = ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR");
        	}
			showMessage(
				ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
				errorMessage);
	    	return false;
    	}

    	return true;
	}

	@Override
	public View createContentView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		LinearLayout container = new LinearLayout(this.activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setPadding(dpToPx(8, displayMetrics),dpToPx(4, displayMetrics),dpToPx(8, displayMetrics),dpToPx(4, displayMetrics));

		TextView topText = new TextView(this.activity);
		if (this.userName != null && this.userName.length()>0){
			topText.setText(ErrorMessages.getString("LI_DIALOG_LABEL_TOP", this.userName));
		} else {
			topText.setText(ErrorMessages.getString("LI_DIALOG_LABEL_TOP_NO_NAME"));
		}
		topText.setTextSize(12);
		topText.setTextColor(UiColors.getLabelTextColor());
		topText.setWidth(295);
		container.addView(topText);

		TextView bottomText = new TextView(this.activity);
		String key = getKey();
		String bottomLabel = strings.getDescription(key);
		String userid = strings.getUserIdLabel(key);
		String password = strings.getPasswordName(key);
		// A custom description replaces the text. Otherwise the default text names both labels,
		// and each null label falls back to its built-in text.
		if (bottomLabel != null) {
			bottomText.setText(bottomLabel);
		} else {
			bottomText.setText(ErrorMessages.getString("LI_DIALOG_LABEL_BOTTOM_USER_ID_AND_PASSWORD", (userid != null ? userid : ErrorMessages.getString("LI_DIALOG_LABEL_USER_ID")),(password != null ? password : ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD"))));
		}
		bottomText.setPadding(0, dpToPx(8, displayMetrics), 0, 0);
		bottomText.setTextSize(12);
		bottomText.setTextColor(UiColors.getLabelTextColor());
		bottomText.setWidth(295);
		container.addView(bottomText);

		this.inputField = new EditText(this.activity);
		if (userid != null) {
			this.inputField.setHint(userid);
		} else {
			this.inputField.setHint(TextFormatter.format(ErrorMessages.getString("LI_DIALOG_LABEL_USER_ID")));
		}
		this.inputField.setTextSize(15);
		this.inputField.setWidth(290);
		this.inputField.setHeight(35);
		this.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		// Enter or Search key-down hides the soft keyboard and is consumed; all other events
		// return false. The password field below uses the same handler.
		this.inputField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)
					) {
					// ソフト キーボードを隠す
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
														 Context.INPUT_METHOD_SERVICE
														);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
		    }
		});
		container.addView(this.inputField);

	    this.passwordInput = new EditText(this.activity);
	    this.passwordInput.setInputType(android.R.attr.text);
	    if (password!= null)
	    	this.passwordInput.setHint(password);
	    else {
	    	this.passwordInput.setHint(TextFormatter.format(ErrorMessages.getString("LI_DIALOG_LABEL_PASSWORD")));
	    }
	    this.passwordInput.setTextSize(15);
	    this.passwordInput.setWidth(290);
	    this.passwordInput.setHeight(35);
	    // Setting the password variation switches the field to a monospace typeface. The original
	    // typeface is therefore saved first and restored afterwards, so both fields look the same.
	    Typeface tf = this.passwordInput.getTypeface();
	    this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    this.passwordInput.setTypeface(tf);
	    this.passwordInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
					// ソフト キーボードを隠す
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
		    }
		});
	    container.addView(this.passwordInput);

	    LinearLayout saveUserIDLayout = new LinearLayout (this.activity);
	    // The shared box layout is attached to the form only when at least one of the three boxes
	    // will be created.
	    if (strings.isOptionA() || strings.isOptionB() || strings.isOptionC()) {
	    	saveUserIDLayout = new LinearLayout (this.activity);
	    	saveUserIDLayout.setPadding(dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics));
	    	saveUserIDLayout.setOrientation(LinearLayout.VERTICAL);
	    	saveUserIDLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	container.addView(saveUserIDLayout);
		}

	    // Ticked when an ID is stored for this contentId or when isOptionD is set; a stored ID
	    // also pre-fills the field.
	    if (strings.isOptionA()) {
	    	this.saveUserIdCheckBox = new CheckBox(this.activity);
	    	this.saveUserIdCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(20, displayMetrics)));
	    	this.saveUserIdCheckBox.setTextSize(10);
			this.saveUserIdCheckBox.setTextColor(UiColors.getLabelTextColor());
			if (userid != null) {
				this.saveUserIdCheckBox.setText(ErrorMessages.getString("LI_DIALOG_LABEL_SAVE_ALT_USER_ID", userid));
			} else {
				this.saveUserIdCheckBox.setText(ErrorMessages.getString("LI_DIALOG_LABEL_SAVE_USER_ID"));
			}
			String tmpSavedUserId = SaveProperty.getUserId(this.contentId);
			if(tmpSavedUserId != null) {
				this.inputField.setText(tmpSavedUserId);
			}
			if (strings.isOptionD() || tmpSavedUserId != null) {
				this.saveUserIdCheckBox.setChecked(true);
			}
			// Toggling routes through onUserIdSaveToggled, which keeps the auto-auth box's enabled
			// state in line with the rule.
			saveUserIdCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onUserIdSaveToggled(buttonView, isChecked));
			saveUserIDLayout.addView(this.saveUserIdCheckBox);
		}

		if (strings.isOptionB()) {
			this.savePasswordCheckBox = new CheckBox(this.activity);
			this.savePasswordCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(20, displayMetrics)));
			this.savePasswordCheckBox.setTextSize(10);
			this.savePasswordCheckBox.setTextColor(UiColors.getLabelTextColor());
			if (password != null) {
				this.savePasswordCheckBox.setText(ErrorMessages.getString("LI_DIALOG_LABEL_SAVE_ALT_PASSWORD", password));
			} else {
				this.savePasswordCheckBox.setText(ErrorMessages.getString("LI_DIALOG_LABEL_SAVE_PASSWORD"));
			}
			// A stored password is decoded with PasswordCodec before it fills the field;
			// onVerified stores it with the matching encode.
			String tmpSavedPassword = SaveProperty.getPassword(this.contentId);
			if(tmpSavedPassword != null) {
				this.passwordInput.setText(PasswordCodec.decode(tmpSavedPassword));
			}
			// Without the ID box, the stored ID is still restored here, because in that case
			// onVerified saves or clears the ID together with the password.
			if (!strings.isOptionA()) {
				String tmpSavedUserId = SaveProperty.getUserId(this.contentId);
				if(tmpSavedUserId != null) {
					this.inputField.setText(tmpSavedUserId);
				}
			}
			// Ticked by isOptionD or by any stored password.
			if (strings.isOptionD() || tmpSavedPassword != null) {
				this.savePasswordCheckBox.setChecked(true);
			}
			this.savePasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onPasswordSaveToggled(buttonView, isChecked));
			saveUserIDLayout.addView(this.savePasswordCheckBox);
		}

		if (strings.isOptionC()) {
			this.autoAuthCheckBox = new CheckBox(this.activity);
			this.autoAuthCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(20, displayMetrics)));
			this.autoAuthCheckBox.setTextSize(10);
			this.autoAuthCheckBox.setTextColor(UiColors.getLabelTextColor());
			this.autoAuthCheckBox.setText(ErrorMessages.getString("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));
			if (strings.isOptionD() || SaveProperty.isAutoAuth(this.contentId)) {
				this.autoAuthCheckBox.setChecked(true);
			}
			// The starting state follows the same rule as the toggle handlers. Password box ticked
			// with no ID box gives enabled. Password ticked with the ID box unticked gives
			// disabled. With no password box, the box starts disabled and no handler can enable
			// it.
			this.autoAuthCheckBox.setEnabled(
					(this.savePasswordCheckBox != null && this.savePasswordCheckBox.isChecked()) &&
					(this.saveUserIdCheckBox == null || this.saveUserIdCheckBox.isChecked()));
			saveUserIDLayout.addView(this.autoAuthCheckBox);
		}

		String purchaseLink = strings.getPurchaseUrl(key);
		String supportLink = strings.getSupportUrl(key);
		if ((purchaseLink != null) || (supportLink != null))
		{
			// ボタンを作成
			LinearLayout buttonLayout=new LinearLayout(this.activity);
			buttonLayout.setPadding(dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics));
			buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Zero width with weight 1 makes one or two buttons share the row equally.
			LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			if (purchaseLink != null) {
				super.createPurchaseButton();
				buttonLayout.addView(this.purchaseButton, param);
			}
			if (supportLink != null) {
				super.createSupportButton();
				buttonLayout.addView(this.supportButton, param);
			}
			container.addView(buttonLayout);
		}

		ScrollView scroll = new ScrollView(this.activity);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scroll.addView(container);
		return scroll;
	}

	public final void onPasswordSaveToggled(CompoundButton buttonView,
			boolean isChecked) {
		// Runs when the password box changes. It enables auto-auth only if the password box is now
		// ticked and the ID box is absent or ticked.
		if(this.autoAuthCheckBox != null) {
			this.autoAuthCheckBox.setEnabled(
					(isChecked) &&
					(this.saveUserIdCheckBox == null || this.saveUserIdCheckBox.isChecked()));
		}

	}

	@Override
	public String getKey() {
		// Every strings lookup in this dialog uses this key, which differs from the key of the
		// ID-only dialog.
		return "userid+password";
	}

	@Override
	public String getDialogTitle() {
		String title;
		// The title uses one fixed message with no custom labels, and is then passed through
		// resolveLabel.
		title = ErrorMessages.getString("LI_DIALOG_TITLE_USERID_AND_PASS");
		return resolveLabel(title);
	}

	@Override
	public void refreshInput() {
		// Refills both fields only when the session holds the ID-and-password auth type; otherwise
		// the typed text stays.
		if (CertificateSession.getInstance().getAuthType() == CertificateSession.AuthType.USER_ID_AND_PASS) {
			this.inputField.setText(CertificateSession.getInstance().getUserId());
			this.passwordInput.setText(CertificateSession.getInstance().getPassword());
		}
	}

	@Override
	public void onVerified() {
		// An ID box that exists decides on its own whether the ID is stored or cleared; an
		// unticked box stores null.
		if(this.saveUserIdCheckBox != null) {
			if (this.saveUserIdCheckBox.isChecked()) {
				SaveProperty.saveUserId(this.contentId, inputField.getText().toString());
			} else {
				SaveProperty.saveUserId(this.contentId, null);
			}
		}
		if(this.savePasswordCheckBox != null) {
			if (this.savePasswordCheckBox.isChecked()) {
				SaveProperty.savePassword(this.contentId, PasswordCodec.encode(passwordInput.getText().toString()));
				// When there is no ID box, the password box also saves or clears the ID, so a
				// stored password always has the current ID stored with it.
				if(this.saveUserIdCheckBox == null) {
					SaveProperty.saveUserId(this.contentId, inputField.getText().toString());
				}
			} else {
				SaveProperty.savePassword(this.contentId, null);
				if(this.saveUserIdCheckBox == null) {
					SaveProperty.saveUserId(this.contentId, null);
				}
			}
		}
		// Stores auto-auth with the same rule that sets its enabled state, so a box that is ticked
		// but disabled stores false. For example, auto-auth ticked with the password box unticked
		// stores false.
		if(this.autoAuthCheckBox != null) {
			SaveProperty.saveAutoAuth(this.contentId, 
					((autoAuthCheckBox.isChecked()) &&
					(this.savePasswordCheckBox != null && this.savePasswordCheckBox.isChecked()) &&
					(this.saveUserIdCheckBox == null || this.saveUserIdCheckBox.isChecked())));
		}
	}

	public final void onUserIdSaveToggled(CompoundButton buttonView, boolean isChecked) {
		// Counterpart of onPasswordSaveToggled. It enables auto-auth only if the ID box is now
		// ticked and a password box exists and is ticked.
		if(this.autoAuthCheckBox != null) {
			this.autoAuthCheckBox.setEnabled(
					(isChecked) &&
					(this.savePasswordCheckBox != null && this.savePasswordCheckBox.isChecked()));
		}

	}
}
