/*
 * Lets the user pick a per-series download limit from 1 to 30 with two NumberPickers, a tens digit
 * from 0 to 3 and a units digit. The starting value comes from the arguments. When the tens digit
 * changes, the units bounds are recomputed through NumberPickerRangeCalculator, and the units
 * listener pulls any total outside 1–30 back to a bound. OK sends the combined number to the
 * listener given to newInstance and closes the dialog. The listener is held only in a field, not
 * in the arguments.
 */
package com.ixvano.android.danimeapp.presentation.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixvano.android.danimeapp.R

class SeriesDownloadLimitCountSettingDialog : DialogFragment() {

    private var mCurrentValue: Int = 0
    private var mListener: OnNumberSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The value is 0 when no arguments were set.
        mCurrentValue = arguments?.getInt(CURRENT_DOWNLOAD_LIMIT) ?: 0
        // A recreated instance is built without newInstance, so mListener is null. The dialog
        // therefore closes itself instead of showing an OK button that would report to no one.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.series_download_setting_dialog)
        // With a transparent window background, only the layout's own background shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)

        val summary = dialog.findViewById<TextView>(R.id.series_download_setting_dialog_summary)!!
        summary.text = getString(
            R.string.pref_summary_anime_series_download_limit_count_current,
            mCurrentValue.toString()
        )
        val numberPicker =
            dialog.findViewById<NumberPicker>(R.id.series_download_setting_dialog_number_picker)!!
        numberPicker.wrapSelectorWheel = false
        val numberPicker10 =
            dialog.findViewById<NumberPicker>(R.id.series_download_setting_dialog_number_picker10)!!
        numberPicker10.minValue = 0
        numberPicker10.maxValue = 3
        numberPicker10.wrapSelectorWheel = false
        // Example: a current value of 25 splits into tens 2 here and units 5 below.
        numberPicker10.value = mCurrentValue / 10
        // The returned pair holds the units minimum (first) and maximum (second) for the given
        // tens digit.
        val defaultRange = NumberPickerRangeCalculator.getValidUnitsRange(
            minValue = MIN_VALUE,
            maxValue = MAX_VALUE,
            tens = numberPicker10.value
        )
        numberPicker.apply {
            minValue = defaultRange.first
            maxValue = defaultRange.second
            value = mCurrentValue % 10
            // The total is checked again on each units change. A total of 0 (tens 0, units 0)
            // becomes 01, and anything above 30 becomes 30.
            setOnValueChangedListener { _, _, _ ->
                val count = numberPicker.value + numberPicker10.value * 10
                if (count > MAX_VALUE) {
                    numberPicker.value = 0
                    numberPicker10.value = 3
                }
                if (count < MIN_VALUE) {
                    numberPicker.value = 1
                    numberPicker10.value = 0
                }
            }
        }
        // Only the units bounds change here. NumberPicker moves its current value inside a new
        // min/max when that value falls outside it.
        numberPicker10.setOnValueChangedListener { _, _, newVal ->
            val updateRange = NumberPickerRangeCalculator.getValidUnitsRange(
                minValue = MIN_VALUE,
                maxValue = MAX_VALUE,
                tens = newVal
            )
            numberPicker.apply {
                minValue = updateRange.first
                maxValue = updateRange.second
            }
        }

        val buttonOk =
            dialog.findViewById<Button>(R.id.series_download_setting_dialog_ok_button)!!
        buttonOk.setOnClickListener {
            // Example: tens 1 and units 7 send 17.
            val newNumber = numberPicker.value + numberPicker10.value * 10
            // With no listener, OK only closes the dialog.
            mListener?.onNumberSelected(newNumber)
            this.dismiss()
        }
        val buttonCancel =
            dialog.findViewById<Button>(R.id.series_download_setting_dialog_cancel_button)!!
        buttonCancel.setOnClickListener {
            this.dismiss()
        }
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // 多重起動防止の対応
        if (!manager.isStateSaved && manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag)
        }
    }

    interface OnNumberSelectedListener {
        fun onNumberSelected(number: Int)
    }

    companion object {
        private const val CURRENT_DOWNLOAD_LIMIT = "CURRENT_DOWNLOAD_LIMIT"
        private const val MIN_VALUE = 1
        private const val MAX_VALUE = 30

        /**
         * The current value travels in the arguments and survives recreation. The listener is set
         * on the new instance only.
         */
        fun newInstance(
            currentValue: Int,
            listener: OnNumberSelectedListener?
        ) =
            SeriesDownloadLimitCountSettingDialog().apply {
                arguments = Bundle().apply {
                    putInt(CURRENT_DOWNLOAD_LIMIT, currentValue)
                }
                mListener = listener
            }
    }
}
