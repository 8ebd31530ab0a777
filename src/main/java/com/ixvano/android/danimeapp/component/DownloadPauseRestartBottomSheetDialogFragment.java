/*
 * Builds a bottom sheet dialog in code with three buttons (pause download, restart download,
 * cancel) added to a LinearLayout in the inflated layout. showBottomSheet stores the caller's
 * listener and then shows the fragment, so the listener has to be passed there. Pause and restart
 * call the listener and close the sheet, while cancel only closes it.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ixvano.android.danimeapp.R;

import unnamed.ViewInflaterKt;

public class DownloadPauseRestartBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {
    private OnClickListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        View view = ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet, null);
        dialog.setContentView(view);

        // Makes the sheet's container view transparent so that only the inflated layout's own
        // background is visible.
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The view has been measured once the dialog is shown, so setting the peek height
                // to its height opens the sheet at full size rather than part way.
                if (view.getParent() instanceof View) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
                    behavior.setPeekHeight(view.getHeight());
                }
            }
        });

        LinearLayout linearLayout = view.findViewById(R.id.linear_layout_for_button);

        Button pause = (Button) ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet_button, null);
        pause.setText(R.string.button_bottomsheet_download_pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener the click does nothing and the sheet stays open.
                if (mListener != null) {
                    mListener.onClickDownloadPause();
                    dismiss();
                }
            }
        });
        linearLayout.addView(pause);

        Button restart = (Button) ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet_button, null);
        restart.setText(R.string.button_bottomsheet_download_restart);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickDownloadRestart();
                    dismiss();
                }
            }
        });
        linearLayout.addView(restart);

        Button cancel = (Button) ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet_button, null);
        cancel.setText(R.string.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the sheet whether or not a listener exists.
                dismiss();
            }
        });
        linearLayout.addView(cancel);
        return dialog;
    }

    /**
     * The listener is stored before show so the buttons have it when clicked; passing null makes
     * pause and restart do nothing.
     */
    public void showBottomSheet(@NonNull FragmentManager manager, @Nullable OnClickListener listener) {
        mListener = listener;
        show(manager, null);
    }

    public interface OnClickListener {
        void onClickDownloadPause();

        void onClickDownloadRestart();
    }
}
