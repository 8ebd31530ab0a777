/*
 * Binds each PlaySpeedSettingDefinition to a row that shows its toString text. Only the definition
 * equal to the current selection also gets a checkmark string. updateSelectedSpeed replaces the
 * selection and asks the list to bind its rows again.
 */
package com.ixvano.android.danimeapp.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinition

class PlaySpeedAdapter(
    context: Context,
    private val speeds: List<PlaySpeedSettingDefinition>,
    private var selectedSpeed: PlaySpeedSettingDefinition?
) : ArrayAdapter<PlaySpeedSettingDefinition>(context, R.layout.play_speed_item, speeds) {

    private val mLayoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when the list offers one; new rows are inflated without attaching
        // to parent, so the list can add them itself.
        val convertOrInflatedView: View =
            convertView ?: mLayoutInflater.inflate(R.layout.play_speed_item, parent, false)
        val speedName = convertOrInflatedView.findViewById<TextView>(R.id.speed_name)!!
        val speedChecker = convertOrInflatedView.findViewById<TextView>(R.id.speed_checker)!!

        val speedDefinition = speeds[position]
        speedName.text = speedDefinition.toString()
        speedChecker.text =
            when {
                // The match uses ==, so the definition type's equals decides it; a null selection
                // checks no row.
                speedDefinition == selectedSpeed -> context.getString(R.string.play_speed_setting_checkmark)
                else -> ""
            }

        return convertOrInflatedView
    }

    fun updateSelectedSpeed(selectedSpeed: PlaySpeedSettingDefinition) {
        this.selectedSpeed = selectedSpeed
        // Without this call, visible rows would keep the old checkmark until they are bound again.
        notifyDataSetChanged()
    }
}
