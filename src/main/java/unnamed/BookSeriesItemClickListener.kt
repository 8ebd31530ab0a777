package unnamed

/** The series tab's child as its cell adapter reports to it (BookSeriesFragment, SeriesListFragment). */
interface BookSeriesItemClickListener {
    /** The download indicator of a series was tapped: its downloads are to be cancelled. */
    fun onItemClick(bookSeries: BookSeries)

    fun onDataRefreshed()

    /** The retry mark of a series was tapped: the given volumes are downloaded again. */
    fun downloadSeries(seriesData: BookSeries)
}
