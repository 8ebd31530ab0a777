package com.ixvano.android.danimeapp.presentation.settings

internal object NumberPickerRangeCalculator {

    /**
     * 上下限の数字を十の位で渡すと、各十の位の桁の番号における選択肢の範囲（開始値,終了値のペア）を返す。
     *
     * @param minValue: Int 最小値
     * @param maxValue: Int 最大値
     * @param tens: Int 番号（十の位）
     * @return Pair 選択肢の(開始値, 終了値)
     */
    fun getValidUnitsRange(minValue: Int, maxValue: Int, tens: Int): Pair<Int, Int> {
        val min = minValue / 10
        val max = maxValue / 10

        if (tens < min || tens > max) {
            return Pair(0, 0)
        }

        // For the range 5..37, tens 0 gives (5, 9) and tens 3 gives (0, 7). Any tens outside 0..3
        // gives (0, 0).
        val start = if (tens == min) minValue % 10 else 0
        val end = if (tens == max) maxValue % 10 else 9

        // When maxValue is below 10, the start is at least 1, so zero is never offered.
        return if (maxValue < 10) {
            Pair(maxOf(start, 1), end)
        } else {
            Pair(start, end)
        }
    }
}
