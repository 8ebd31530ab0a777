/*
 * Builds a one-field login dialog: the user types an ID, and the license manager is asked to
 * authorize it. createContentView creates inputField and the optional check boxes. validateInput,
 * verifyLicense, refreshInput and onVerified all read inputField, so createContentView must run
 * before any of them. Labels, the description and the links are looked up in strings under getKey.
 * Each falls back to a built-in message when no custom value exists. After a successful check,
 * onVerified stores the ID and the auto-authentication choice per contentId through SaveProperty.
 */
package auth.dialog;

import android.app.Activity;
import android.content.Context;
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

public class UserIdDialog extends AuthDialogActivity {

	/**
	 * Passes every argument to the base class and sets nothing of its own, so inputField and the
	 * check boxes stay unset until createContentView runs.
	 */
	public UserIdDialog(CapsuleStrings properties, String productId, Activity activity, String contentId) {
		super(properties, productId, activity, contentId);
	}

    /* (非 Javadoc)
     * @see auth.dialog.AuthDialogActivity#getErrorMessage(int)
     */
    @Override
    public CharSequence getErrorMessage(int errorCode) {
	    // Only code 622 gets a message that names the ID label. A null or empty custom label falls
	    // back to the default ID label text, and every other code goes to the base class.
	    if (errorCode == 622) {
	        // 認証例外
                String userid = strings.getUserIdLabel(getKey());
	        return ErrorMessages.getString("LI_AUTH_ERROR_USER_ID",(userid != null && !userid.isEmpty()) ? userid : ErrorMessages.getString("LI_DIALOG_LABEL_USER_ID"));
	    } else {
	        return super.getErrorMessage(errorCode);
	    }
    }

	@Override
	public boolean verifyLicense() throws AuthException {
		// Sends the raw field text as the ID and null in the password slot; the manager's result
		// or exception passes straight back to the caller.
		return this.manager.authorizeLicenseId(this.productId, null, this.items, this.inputField.getText().toString(), null);
	}

	@Override
	public boolean validateInput() {
		// An empty field blocks submission: a titled message names the custom ID label, or gives a
		// generic ID message when there is none, and false is returned. Whitespace-only text
		// counts as non-empty and passes.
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
		return true;
	}

	@Override
	public View createContentView() {
		// Fills metrics for the default display so dpToPx can scale padding and box heights; the
		// fixed setWidth and setHeight values below are raw pixels and are not scaled.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		LinearLayout container = new LinearLayout(this.activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setPadding(dpToPx(8, displayMetrics),dpToPx(4, displayMetrics),dpToPx(8, displayMetrics),dpToPx(4, displayMetrics));

		TextView topText = new TextView(this.activity);
		// Greets the user by userName only when it is non-empty; otherwise the no-name text is
		// shown.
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
        // A custom description replaces the bottom text outright. Otherwise the default text is
        // filled with the custom ID label, or the built-in one when null. Here only null triggers
        // the fallback, so an empty custom label is used as it is. The same userid value is reused
        // below for the hint and the check box text.
        String bottomLabel = strings.getDescription(key);
        String userid = strings.getUserIdLabel(key);
		if (bottomLabel != null) {
			bottomText.setText(bottomLabel);
		} else {
			bottomText.setText(ErrorMessages.getString("LI_DIALOG_LABEL_BOTTOM_USER_ID", (userid != null ? userid : ErrorMessages.getString("LI_DIALOG_LABEL_USER_ID"))));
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
		// On key-down of Enter or Search, hides the soft keyboard and returns true, which consumes
		// the event. Key-up and all other keys return false and get normal handling.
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

		// Save controls exist only when isOptionA holds. A stored ID for this contentId pre-fills
		// the field and ticks the box; isOptionD ticks the box even when nothing is stored.
		if (strings.isOptionA()) {
			LinearLayout saveUserIDLayout = new LinearLayout (this.activity);
			saveUserIDLayout.setPadding(dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics));
			saveUserIDLayout.setOrientation(LinearLayout.VERTICAL);
			saveUserIDLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.saveUserIdCheckBox = new CheckBox (this.activity);
			this.saveUserIdCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(20, displayMetrics)));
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

			// autoAuthCheckBox is created after this listener is set. It stays null when
			// auto-authentication is disabled, hence the check.
			this.saveUserIdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Copies the save box's state into the auto-auth box's enabled state, so
					// auto-authentication can be changed only while the ID is to be saved.
					if(autoAuthCheckBox != null) {
						if (isChecked) {
							autoAuthCheckBox.setEnabled(true);
						} else {
							autoAuthCheckBox.setEnabled(false);
						}
					}
				}
			});
			saveUserIDLayout.addView(this.saveUserIdCheckBox);

			// The auto-auth box needs both isOptionA and isOptionC. isOptionD or a stored
			// auto-auth flag ticks it. It starts enabled only if the save box is already ticked,
			// matching the listener above.
			if (strings.isOptionC()) {
				this.autoAuthCheckBox = new CheckBox (this.activity);
				this.autoAuthCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(20, displayMetrics)));
				this.autoAuthCheckBox.setTextSize(10);
				this.autoAuthCheckBox.setTextColor(UiColors.getLabelTextColor());
				this.autoAuthCheckBox.setText(ErrorMessages.getString("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));
				if (strings.isOptionD() || SaveProperty.isAutoAuth(this.contentId)) {
					this.autoAuthCheckBox.setChecked(true);
				}
				if (this.saveUserIdCheckBox.isChecked()) {
					this.autoAuthCheckBox.setEnabled(true);
				} else {
					this.autoAuthCheckBox.setEnabled(false);
				}

				saveUserIDLayout.addView(this.autoAuthCheckBox);
			}
			container.addView(saveUserIDLayout);
		}

		String purchaseLink = strings.getPurchaseUrl(key);
		String supportLink = strings.getSupportUrl(key);
		// The button row is added only if at least one link is set. Each button gets width 0 and
		// weight 1, so two buttons split the row equally and a single button fills it.
		if ((purchaseLink != null) || (supportLink != null)) {
			// ボタンを作成
			LinearLayout buttonLayout=new LinearLayout(this.activity);
			buttonLayout.setPadding(dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics), dpToPx(4, displayMetrics));
			buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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

		// Wraps the form in a ScrollView so that it can scroll when it is taller than the space it
		// is given.
		ScrollView scroll = new ScrollView(this.activity);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scroll.addView(container);
		return scroll;
	}

	@Override
	public String getKey() {
		// Every strings lookup in this dialog uses this key; changing it changes which custom
		// labels, description and links are found.
		return "userid";
	}

	@Override
	public String getDialogTitle() {
		// The title is filled with the custom ID label, or the default one when null, and then
		// passed through resolveLabel.
		String userid = strings.getUserIdLabel(getKey());
		String title = ErrorMessages.getString("LI_DIALOG_TITLE_USERID", userid != null ? userid : ErrorMessages.getString("LI_DIALOG_LABEL_USER_ID"));
		return resolveLabel(title);
	}

	@Override
	public void refreshInput() {
		// Restores the field only when the session holds the ID-only auth type; otherwise the
		// field keeps its current text.
		if (CertificateSession.getInstance().getAuthType() == CertificateSession.AuthType.USER_ID) {
			this.inputField.setText(CertificateSession.getInstance().getUserId());
		}
	}

	@Override
	public void onVerified() {
		// Each setting is written only if its box was built. An unticked save box stores null for
		// the ID. Auto-auth is stored true only when both boxes are ticked; for example, auto-auth
		// ticked with the save box unticked stores false. With no boxes, nothing is written.
		if(this.saveUserIdCheckBox != null) {
			if (this.saveUserIdCheckBox.isChecked()) {
				SaveProperty.saveUserId(this.contentId, inputField.getText().toString());
			} else {
				SaveProperty.saveUserId(this.contentId, null);
			}
		}
		if(this.autoAuthCheckBox != null) {
			if (this.autoAuthCheckBox.isChecked() && this.saveUserIdCheckBox != null && this.saveUserIdCheckBox.isChecked()) {
				SaveProperty.saveAutoAuth(this.contentId, true);
			} else {
				SaveProperty.saveAutoAuth(this.contentId, false);
			}
		}
	}
}
