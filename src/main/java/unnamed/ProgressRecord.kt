/*
 * Groups a volume's position, progress limit and action time in epoch seconds.
 */
package unnamed

class ProgressRecord(
    val volumeId: String,
    val position: String,
    val progress: PageLimit,
    val actionUnixtime: EpochSeconds
)
