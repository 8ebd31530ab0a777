/*
 * Shows a bottom sheet with a confirm button, labelled from a string resource, and a cancel
 * button. showBottomSheet stores the label and listener before calling show, and onCreateDialog
 * reads them when building the buttons. Confirm calls the listener and then dismisses; with no
 * listener set, tapping confirm does nothing. Cancel always dismisses. When the sheet is shown,
 * its peek height is set to the content's measured height.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ixvano.android.danimeapp.R;

import unnamed.ViewInflaterKt;

public class ConfirmBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    /**
     * Both fields are held only in memory and set by showBottomSheet.
     */
    private OnClickListener mListener;
    private int mConfirmTextId;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //BottomSheetDialogFragmentにセットするレイアウトを指定
        View view = ViewInflaterKt.lateinitViewNonNullFunc(this.requireContext(), R.layout.bottom_sheet,null );

        dialog.setContentView(view);
        // The parent is the sheet container; making it transparent lets the layout's own
        // background show.
        if(view.getParent() instanceof  View){
            View p = (View)view.getParent();
            p.setBackgroundColor(Color.TRANSPARENT);
        }


        //コンテンツの大きさに応じてBottomSheetDialogのheightを計算
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The content height is known only after layout, so the peek height is set when
                // the dialog is shown rather than at creation.
                if(view.getParent() instanceof  View){
                    View p = (View)view.getParent();
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(p);
                    //計算したheightをpeekHeightとしてセット
                    behavior.setPeekHeight(view.getHeight());
                }
            }
        });

        {
            ViewGroup viewGroup = view.findViewById(R.id.linear_layout_for_button);
            Button button = (Button) ViewInflaterKt.lateinitViewNonNullFunc(this.requireContext(), R.layout.bottom_sheet_button,null);
            button.setText(mConfirmTextId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal sits inside the null check, so without a listener the sheet stays
                    // open.
                    if (mListener != null) {
                        mListener.onClickConfirm();
                        dismiss();
                    }
                }
            });
            // Both buttons go into the same container: confirm is added first and cancel second.
            viewGroup.addView(button);
        }




        {
            ViewGroup viewGroup = view.findViewById(R.id.linear_layout_for_button);
            Button cancelButton = (Button) ViewInflaterKt.lateinitViewNonNullFunc(this.requireContext(), R.layout.bottom_sheet_button, null);
            cancelButton.setText(R.string.button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            viewGroup.addView(cancelButton);
        }

        return dialog;
    }

    public void showBottomSheet(FragmentManager manager, int confirmTextId, OnClickListener listener) {
        mConfirmTextId = confirmTextId;
        mListener = listener;
        show(manager, null);
    }

    public interface OnClickListener {
        public void onClickConfirm();
    }
}
