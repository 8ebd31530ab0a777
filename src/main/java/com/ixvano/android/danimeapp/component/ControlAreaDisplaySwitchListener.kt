/*
 * Receives the control area's new visibility after a display switch.
 */
package com.ixvano.android.danimeapp.component

// コントロールの表示/非表示を切り替えた際の挙動を指定するためのIF
interface ControlAreaDisplaySwitchListener {
    fun didDisplaySwitch(isDisplayNow: Boolean)
}
