/*
 * Builds the license agreement screen and turns two of its text views into links whose whole text
 * is clickable. onCreateView inflates the layout, then setTermsSpan and setPolicySpan each wrap
 * their view's current text in a ClickableSpan. A tap is forwarded to the hosting activity through
 * the nested Listener interface, and it is ignored when the host does not implement it.
 */
package com.ixvano.android.danimeapp.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimeapp.R;

import unnamed.ViewInflateKt;

public class LicenseAgreementFragment extends Fragment {

  private void setPolicySpan(TextView textView) {
        // Copies the text the layout already set, so this must run after inflation and the link
        // shows that same text.
        SpannableString spannableString = new SpannableString(textView.getText());
        ClickableSpan clicky = new ClickableSpan() {

          @Override
          public void onClick(@NonNull View widget) {
            FragmentActivity activity = getActivity();
            // getActivity() is null once the fragment is detached, and instanceof is false for
            // null, so a late tap does nothing.
            if (activity instanceof Listener) {
              ((Listener) activity).onClickedSoftwareAgreement();
            }
          }
        };

        // The span covers the whole text, from 0 to the length; an empty text gives a zero-length
        // span that cannot be tapped.
        spannableString.setSpan(clicky, 0, spannableString.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
      }

  private void setTermsSpan(TextView textView) {
    SpannableString spannableString = new SpannableString(textView.getText());
    ClickableSpan clicky = new ClickableSpan() {
      @Override
      public void onClick(@NonNull View widget) {
        FragmentActivity activity = getActivity();
        if (activity instanceof Listener) {
          ((Listener) activity).onClickedLicenseDetail();
        }
      }
    };

    spannableString.setSpan(clicky, 0, spannableString.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setText(spannableString);
  }

  @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup,
        Bundle savedInstanceState) {
        View view = ViewInflateKt.inflateViewAttached(layoutInflater,
            R.layout.fragment_license_agreement, viewGroup, false);

        TextView termsLink = view.findViewById(R.id.textView_terms_link);
        setTermsSpan(termsLink);
        TextView policyLink = view.findViewById(R.id.textView_privacy_policy_link);
        setPolicySpan(policyLink);

        return view;
    }

  /**
   * The privacy policy view calls onClickedSoftwareAgreement and the terms view calls
   * onClickedLicenseDetail.
   */
  public interface Listener {

    void onClickedSoftwareAgreement();

    void onClickedLicenseDetail();
  }
}
