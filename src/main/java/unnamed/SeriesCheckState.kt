package unnamed

import java.util.Date

/**
 * checkedDate defaults to the construction time, not to when isChecked is set.
 */
class SeriesCheckState(
    var seriesData: BookSeries,
    var isChecked: Boolean = false,
    var checkedDate: Date = Date()
)
