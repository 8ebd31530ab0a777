package unnamed

/** The viewer header's buttons, as BookHeaderController reports them. */
interface BookHeaderListener {
    fun close()
    fun toc()
    fun information()
}
