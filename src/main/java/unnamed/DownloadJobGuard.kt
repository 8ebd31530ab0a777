package unnamed

/** Download jobs do nothing while a change of operating mode is reserved (as DownloadReceiver). */
object DownloadJobGuard {
    fun shouldSkip(): Boolean = OperatingModeHolder.isModeReserved()
}
