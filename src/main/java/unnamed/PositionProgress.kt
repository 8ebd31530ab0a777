/*
 * Holds a reading position record together with its page limit as one value.
 */
package unnamed

class PositionProgress(
    val positionData:ReadingPositionRecord,
    val progressData:PageLimit
)
