/*
 * Builds the permission introduction screen. It formats a message with empty text, or with extra
 * text on newer Android. It then replaces the star character with the background-play icon,
 * centered on the line. If there is no activity or no drawable, it returns the inflated view with
 * the layout's own text.
 */
package com.ixvano.android.danimeapp.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.CenterAlignedImageSpan;

import unnamed.ViewInflateKt;

public class OverlayPermissionIntroductionFragment extends Fragment {

  @Override
  public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup,
      Bundle savedInstanceState) {
    View view = ViewInflateKt.inflateViewAttached(layoutInflater,
        R.layout.fragment_permission_introduction,
        viewGroup, false);
    if (getActivity() == null) {
      return view;
    }
    TextView messageView = view.findViewById(R.id.textView_message);
    String message = getString(R.string.permission_introduction_message, getString(R.string.empty));
    // Above Q means API 30 or later, which gets the extra sentence.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      message = getString(R.string.permission_introduction_message,
          getString(R.string.permission_introduction_message_later_aos11));
    }
    SpannableString spannableString = new SpannableString(message);
    Drawable drawable = ContextCompat.getDrawable(getActivity(),
        R.drawable.ic_background_play);
    if (drawable == null) {
      return view;
    }

    // An ImageSpan drawable needs bounds to have a size; here it keeps its intrinsic size.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    // Only the first star is replaced: for "A★B" the span is 1 to 2. A message without a star
    // gives index -1, and setSpan throws.
    spannableString.setSpan(
        new CenterAlignedImageSpan(drawable),
        message.indexOf("★"),
        message.indexOf("★") + 1,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    );
    messageView.setText(spannableString);
    return view;
  }
}
