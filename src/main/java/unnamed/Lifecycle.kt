package unnamed

/**
 * Told how a login's account check went (see [UserInfo.onLogin]): data deletion for a changed
 * user starts, and the login completes.
 */
interface Lifecycle {
    fun onDeleteDataStarted()

    fun onLoginCompleted()
}
