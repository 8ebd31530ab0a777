package com.ixvano.android.danimeapp.component;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base of the app's bottom sheets (sort order, confirm, pause/restart, book library edit): a
 * Material bottom sheet whose subclasses build their content in onCreateDialog from
 * R.layout.bottom_sheet and R.layout.bottom_sheet_button.
 */
public class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {
}
