package unnamed

/** Runs one task on a background thread of its own. */
class AsyncRunner {
    fun execute(task: () -> Unit) {
        Thread(task).start()
    }
}
