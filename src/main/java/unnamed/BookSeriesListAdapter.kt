package unnamed

/** The list mode's adapter (SeriesListFragment): the same series cells as the block mode's. */
typealias BookSeriesListAdapter = BookSeriesBlockAdapter
