package unnamed

import java.util.Date

/**
 * checkedDate defaults to the construction time, not to when checked is set.
 */
class SeriesCheckState(
    var seriesData: BookSeries,
    var checked: Boolean = false,
    var checkedDate: Date = Date()
)
