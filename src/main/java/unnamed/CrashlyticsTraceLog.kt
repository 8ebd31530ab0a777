package unnamed

/**
 * Leaves a trail of player and licence calls in the Crashlytics log, so a crash report shows the
 * calls that led to it: "start name(args)", "end name = result", and plain events.
 */
class CrashlyticsTraceLog {
    private val crashlytics = CrashlyticsWrapper()

    fun startCall(name: String) = crashlytics.logMessage("start $name()")

    fun startCallWithArgs(name: String, args: String) = crashlytics.logMessage("start $name($args)")

    fun endCall(name: String) = crashlytics.logMessage("end $name")

    fun endCallWithResult(name: String, result: String) = crashlytics.logMessage("end $name = $result")

    fun logEvent(event: String) = crashlytics.logMessage("event $event")

    fun log(message: String) = crashlytics.logMessage(message)
}
