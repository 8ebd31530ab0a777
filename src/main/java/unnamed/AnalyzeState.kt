package unnamed

/** Whether the reader is laying out (analysing) the book; settings wait until it is done. */
class AnalyzeState {
    @Volatile
    private var analyzing = false

    fun isAnalyzing(): Boolean = analyzing

    fun setAnalyzing(analyzing: Boolean) {
        this.analyzing = analyzing
    }
}
