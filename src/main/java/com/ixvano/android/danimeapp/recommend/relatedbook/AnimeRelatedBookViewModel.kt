/*
 * Holds the related-book cells untyped, so one list can mix the three cell model classes. Merging
 * another model through add reorders the whole list.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

/**
 * アニメ関連のSeriesやブックリストを保持するクラス
 * [title] タイトル
 * [cellInfoes] リスト
 */
class AnimeRelatedBookViewModel (val title: String, private var cellInfoes: MutableList<Any>) {

    /**
     * Rebuilds the list as the first big cell, then the first small original cell, then every
     * series cell in order. Other objects are dropped. Example: [series A, big B, original C, big
     * D, series E] becomes [B, C, A, E].
     */
    private fun sortCellInfos() {
        // UIのための並び替え処理をする
        val list = mutableListOf<Any>()
        val bigCells = mutableListOf<Any>()
        val originCells = mutableListOf<Any>()
        val seriesCells = mutableListOf<Any>()
        cellInfoes.forEach {
            when (it) {
                is AnimeRelatedBookOriginalBookBigCellViewModel -> bigCells.add(it)
                is AnimeRelatedBookOriginalBookCellViewModel -> originCells.add(it)
                is AnimeRelatedBookCellViewModel -> seriesCells.add(it)
            }
        }
        //BigCellsとoriginCellsは1個ずつの表示
        if (bigCells.firstOrNull() != null) {
            list.add(bigCells.first())
        }
        if (originCells.firstOrNull() != null) {
            list.add(originCells.first())
        }
        seriesCells.forEach {
            list.add(it)
        }
        cellInfoes = list
    }

    /**
     * 他のViewModelのアイテムを追加して並び替えます。
     *
     * @param viewModel 追加するアイテムを持つViewModel
     */
    fun add(viewModel: AnimeRelatedBookViewModel) {
        // Appends the other model's cells, ignoring its title. Because the sort keeps the first of
        // each single kind, this model's own big and original cells win.
        viewModel.cellInfoes.forEach {
            cellInfoes.add(it)
        }
        sortCellInfos()
    }

    /**
     * 関連書籍アイテムを取得します。
     *
     * @param position リスト内ポジション
     * @return 指定位置の該当アイテムを返却
     */
    fun getCellModel(position: Int): Any? {
        return cellInfoes.getOrNull(position)
    }

    /**
     * リストアイテム数を取得します。
     *
     * @return アイテム数を返却
     */
    fun size(): Int = cellInfoes.size

}
