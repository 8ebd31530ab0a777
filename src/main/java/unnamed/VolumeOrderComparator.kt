/*
 * Orders check states by their checked dates through ComparatorUtils.compare.
 */
package unnamed

class VolumeOrderComparator : Comparator<BookCheckState> {
    override fun compare(o1: BookCheckState, o2: BookCheckState): Int {
        return ComparatorUtils.compare(
            o1.getCheckedDate(),
            o2.getCheckedDate()
        )
    }
}
