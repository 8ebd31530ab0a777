package unnamed

/** The performance trace of a book's viewer load time, from the reading start until it is dropped. */
class ViewerLoadTimeMonitor {

    fun startMonitoring(bookReadingStartInfo: BookInfo2) {
        val params = AnalyticsParams.FACTORY.fromReadingStart(bookReadingStartInfo)
        PerformanceMonitor.startTrace(TRACE_NAME, false, params, ID)
    }

    /** Drops the running trace unsent. */
    fun cancel() {
        PerformanceMonitor.cancelTrace(ID)
    }

    private companion object {
        const val TRACE_NAME = "book_viewer_load_time"
        val ID = Identifier(TRACE_NAME)
    }
}
