/*
 * Resets book reading and library preferences to their defaults in one call. reset runs
 * ContentCleaner first, then resets font size, line spacing and theme through their own objects.
 * Last, it writes block display mode, block view mode and purchase-date sorting for the library.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper
import unnamed.ContentCleaner
import com.ixvano.android.danimeapp.book.library.DisplayMode
import unnamed.FontSizeSetting
import unnamed.LineSpacingSettings
import unnamed.PreferenceKey
import unnamed.PreferenceKeys
import unnamed.PreferenceStore
import unnamed.SortMethod
import unnamed.ThemeManager
import unnamed.ViewMode

/**
 * 書籍のユーザーデータを初期化するクラス。
 */
class BookUserDataInitializer {
    private fun resetLibraryItem() {
        val helper = PreferenceHelper(MyApplication.getInstance())
        helper.saveSync(PreferenceKeys.displayMode().key(), DisplayMode.Block.value)
        helper.saveSync(PreferenceKeys.viewMode().key(), ViewMode.Block.value())
        // The sort order goes through PreferenceStore with a PreferenceKey constant, unlike the
        // two display values saved with the PreferenceHelper above.
        PreferenceStore().putInt(PreferenceKey.BOOK_SHOW_SORT_METHOD, SortMethod.PURCHASE_DATE_AT.value())
    }

    /**
     * 以下を初期化
     * - フォントサイズ
     * - 行間
     * - テーマ
     * - マイライブラリのブロック表示
     * - ソート
     */
    fun reset() {
        ContentCleaner().clean()
        FontSizeSetting.reset()
        LineSpacingSettings.resetLineSpacing()
        ThemeManager.resetTheme()
        resetLibraryItem()
    }
}
