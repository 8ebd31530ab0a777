/*
 * Builds a thread that runs the given block, applies only the options that differ from their
 * defaults, and starts the thread unless start is false.
 */
package unnamed

abstract class ThreadUtils {
    companion object {
        fun startThread(
            start: Boolean = true,
            daemon: Boolean = false,
            contextClassLoader: ClassLoader? = null,
            name: String? = null,
            priority: Int = -1,
            block: () -> Unit
        ): Thread {
            val thread = object: Thread() {
                override fun run() {
                    block()
                }
            }
            if (daemon) {
                thread.isDaemon = true
            }

            // The default of -1 leaves the inherited priority; values above Thread.MAX_PRIORITY
            // make setPriority throw.
            if (priority > 0) {
                thread.priority = priority
            }

            if (name != null) {
                thread.name = name
            }

            if (contextClassLoader != null) {
                thread.contextClassLoader = contextClassLoader
            }

            // Daemon status and the other settings are applied before start because setDaemon
            // fails on a running thread.
            if (start) {
                thread.start()
            }
            return thread
        }
    }
}
