/*
 * Bottom sheet that offers sorting by date, sorting by title, or cancel. onCreateDialog inflates
 * the sheet, clears its parent container's background, and adds three buttons, each inflated from
 * the same layout, to a LinearLayout. The two sort buttons call the listener stored by
 * showBottomSheet and then dismiss, while cancel only dismisses. When the sheet is shown, its peek
 * height is set to the content's measured height so it opens fully.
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
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ixvano.android.danimeapp.R;

import unnamed.ViewInflaterKt;

public class SortOrderBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {
    public interface OnClickListener {
        public void onClickDate();
        public void onClickTitle();
    }

    /**
     * Set only by showBottomSheet and not kept in saved state. When it is null, the sort buttons
     * neither call anything nor dismiss.
     */
    private OnClickListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog bottomSheetDialog = super.onCreateDialog(savedInstanceState);

        View bottomSheetView = ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // The parent is the container that setContentView placed the view in. Its background is
        // cleared so only the inflated layout's own background is drawn.
        if (bottomSheetView.getParent() instanceof View) {
            ((View) bottomSheetView.getParent()).setBackgroundColor(Color.TRANSPARENT);
        }

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Done in onShow because the view's height is known only after layout; before that
                // getHeight() returns 0.
                if (bottomSheetView.getParent() instanceof View) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
                    bottomSheetBehavior.setPeekHeight(bottomSheetView.getHeight());
                }
            }
        });

        LinearLayout linearLayout = bottomSheetView.findViewById(R.id.linear_layout_for_button);

        // Each button is inflated separately with no parent and added in order: date, title,
        // cancel.
        Button buttonSortDate = (Button) ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet_button, null);
        buttonSortDate.setText(R.string.button_sort_date);
        buttonSortDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickDate();
                    dismiss();
                }
            }
        });
        linearLayout.addView(buttonSortDate);

        Button buttonSortTitle = (Button) ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet_button, null);
        buttonSortTitle.setText(R.string.button_sort_title);
        buttonSortTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickTitle();
                    dismiss();
                }
            }
        });
        linearLayout.addView(buttonSortTitle);

        Button buttonCancel = (Button) ViewInflaterKt.inflateView(requireContext(), R.layout.bottom_sheet_button, null);
        buttonCancel.setText(R.string.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        linearLayout.addView(buttonCancel);

        return bottomSheetDialog;
    }

    public void showBottomSheet(final FragmentManager manager, final OnClickListener listener) {
        // The listener is stored before show so it is in place when the buttons are clicked.
        mListener = listener;
        show(manager, null);
    }
}
