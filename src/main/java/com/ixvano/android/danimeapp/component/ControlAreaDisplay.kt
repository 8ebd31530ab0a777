/*
 * Declares the operations the switcher drives on a control area, keeping button visibility
 * separate from the background behind them.
 */
package com.ixvano.android.danimeapp.component

// コントロール画面日前に表示状態を切り替える
interface ControlAreaDisplay {
    fun isControlAreaShown(): Boolean

    // コントロールボタン関連は、コントロールの背景からは独立して動作しなければならないためメソッドを分ける
    fun setControlButtonHiddenOrDisplay(visibility: Int)

    /**
     * コントロールの背景を表示する
     */
    fun showControlBaseView()

    /**
     * コントロールの背景を隠す
     */
    fun hideControlBaseView()

    /**
     * 状態にかかわらず、コントールボタンを表示する
     * 表示された場合にコーラーを呼ぶ必要はない
     */
    fun forceShowControlView()

    /**
     * 状態にかかわらず、コントールボタンを隠す
     * 隠された場合にコーラーを呼ぶ必要はない
     */
    fun forceHideControlView()

    fun startShowPartially()
    fun endShowPartially(forceShowControNotHide: Boolean)

    /**
     * The switcher passes a listener notification as ignoreHide, and for hides an ifHideIgnored
     * fallback that re-shows the controls when the mode has become SHOW_ALWAYS.
     */
    fun switchDisplay(
        isHide: Boolean,
        animated: Boolean,
        ignoreHide: () -> Unit,
        ifHideIgnored: () -> Unit
    )
}
