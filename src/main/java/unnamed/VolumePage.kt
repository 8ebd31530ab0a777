/*
 * Holds one page of volumes together with its start index and the total count, stored unchanged.
 */
package unnamed

class VolumePage(volumes: List<*>, startIndex: Int, totalCount: Int) {
    val volumes: List<*>
    val startIndex: Int
    val totalCount: Int
    init {
        this.volumes = volumes
        this.startIndex = startIndex
        this.totalCount = totalCount
    }
}
