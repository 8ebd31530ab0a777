/*
 * Turns a line-spacing choice (BASIC, INCREASE, DECREASE) into a LineSpacing value, applies it as
 * the line height through ViewBridge and stores it as a float string under the lineSpacing
 * preference key. loadLineSpacing reads that key back and stores NOT_SET on first use, and
 * resetLineSpacing writes NOT_SET with saveSync. Methods that need ViewBridge do nothing, or
 * return false, when getInstance gives null.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

class LineSpacingSettings {

    /**
     * 行間変更を適応する
     * @param changeLineSpacing 変更する行間
     */
    fun applyLineSpacing(changeLineSpacing: LineSpacingMode) {
        // Without a ViewBridge nothing is saved either; with one, the value is saved before it is
        // applied.
        val viewBridge = ViewBridge.getInstance() ?: return
        val lineSpacing: LineSpacing = when (changeLineSpacing) {
            LineSpacingMode.BASIC -> LineSpacing.NOT_SET
            LineSpacingMode.INCREASE -> LineSpacing.WIDE
            LineSpacingMode.DECREASE -> LineSpacing.NARROW
        }

        // 行間の状態を保存
        saveLineSpacing(lineSpacing)

        // lineSpacingの状態を適用
        viewBridge.setLineHeight(lineSpacing.value)
    }

    /**
     * 永続化している行間を設定
     */
    fun loadLineSpacing(): LineSpacing {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        val key: String = PreferenceKeys.lineSpacing.key
        return if (preferenceHelper.contains(key)) {
            // The stored string is parsed back to a float, and a value that fromValue does not
            // recognise falls back to NOT_SET.
            LineSpacing.fromValue(preferenceHelper.loadString(key)!!.toFloat()) ?: LineSpacing.NOT_SET
        } else {
            // Stores the default on first load, so later calls find the key.
            LineSpacing.NOT_SET.also {
                // 現在のlineSpacingを保存
                preferenceHelper.save(key, it.value.toString())
            }
        }
    }

    /**
     * 行間変更ができるか
     * @param changeLineSpacing 行間変更したい状態
     * @return true:行間変更できる、false:行間変更できない
     */
    fun isLineSpacingChanged(changeLineSpacing: LineSpacingMode): Boolean {
        val viewBridge = ViewBridge.getInstance() ?: return false

        // True only when the current line height differs from the target: INCREASE while the
        // height already equals WIDE.value gives false, and a null height gives false.
        val lineSpacing: Float? = viewBridge.getLineHeight()
        return if (lineSpacing != null) {
            when (changeLineSpacing) {
                LineSpacingMode.BASIC -> {
                    if (lineSpacing != LineSpacing.NOT_SET.value) {
                        return true
                    }
                }
                LineSpacingMode.INCREASE -> {
                    if (lineSpacing != LineSpacing.WIDE.value) {
                        return true
                    }
                }
                LineSpacingMode.DECREASE -> {
                    if (lineSpacing != LineSpacing.NARROW.value) {
                        return true
                    }
                }
            }
            false
        } else {
            false
        }
    }

    /**
     * 行間を設定
     * @param changeLineSpacing 変更する行間
     */
    fun setLineSpacing(changeLineSpacing: LineSpacing) {
        val viewBridge = ViewBridge.getInstance() ?: return
        // Applies the value without saving it, unlike applyLineSpacing.
        viewBridge.setLineHeight(changeLineSpacing.value)
    }

    /**
     * 行間を永続化
     * @param lineSpacing
     */
    fun saveLineSpacing(lineSpacing: LineSpacing) {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        val key: String = PreferenceKeys.lineSpacing.key
        preferenceHelper.save(key, lineSpacing.value.toString())
    }

    companion object {
        /**
         * 永続化した行間をリセット
         */
        fun resetLineSpacing() {
            val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
            val key: String = PreferenceKeys.lineSpacing.key
            preferenceHelper.saveSync(key, LineSpacing.NOT_SET.value.toString())
        }
    }
}
