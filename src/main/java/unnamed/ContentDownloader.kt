/*
 * Runs download bookkeeping for one content ID on a single-thread executor, so the task list and
 * the cancel callback are only touched from that thread. Each public entry point goes through
 * runOnDownloadThread. That method submits the work and blocks the caller until it finishes, or
 * runs it inline when already on the executor thread. A success callback removes its own task. A
 * cancel or error, or an explicit cancel(), calls clearTasks. clearTasks cancels every task, marks
 * the instance cancelled and shuts the executor down, so the instance cannot be used again
 * afterwards.
 */
package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class ContentDownloader(private val contentId: String, private val cdnUrl: String) {

    private val tasks: MutableList<BookContentDownloader> = mutableListOf()
    private val executor = Executors.newSingleThreadExecutor()
    private var ownerThread: Thread? = null
    private var onCancel: (() -> Unit)? = null
    private var cancelled = false

    /**
     * Runs the most recent cancelCallback given to download before clearing, so the caller hears
     * about a user-initiated cancel.
     */
    fun cancel() {
        runOnDownloadThread {
            onCancel?.invoke()
            clearTasks()
        }
    }

    /**
     * Records the executor thread on first use, so later nested calls from that thread can be
     * detected and run inline.
     */
    private fun runIfActive(function: () -> Unit) {
        if (cancelled) return
        ownerThread = Thread.currentThread()
        function.invoke()
    }

    fun runOnDownloadThread(function: () -> Unit) {
        // Callbacks fired from inside a task already run on the executor thread. Submitting and
        // waiting from there would block the only worker forever, so that case runs the function
        // directly instead.
        if (ownerThread == null || Thread.currentThread() != ownerThread) {
            val future = try {
                executor.submit { runIfActive(function) }
            } catch (e: RejectedExecutionException) {
                // After clearTasks has shut the executor down, submit throws, and the work is
                // silently dropped.
                return
            }
            // Blocks the caller until the submitted function has finished. An exception thrown by
            // the function comes back here wrapped in an ExecutionException.
            future.get()
            return
        }
        if (cancelled) return
        function.invoke()
    }

    fun download(
        relativeFilePath: String,
        successCallback: ((downloader: BookContentDownloader) -> Unit),
        cancelCallback: (() -> Unit),
        errorCallback: ((e: DaniMeError) -> Unit)
    ) {
        runOnDownloadThread {
            // Only one cancel callback is kept: each download call replaces the previous one.
            onCancel = cancelCallback
            val downloader = BookContentDownloader(relativeFilePath, contentId)
            tasks.add(downloader)
            downloader.download(contentId, relativeFilePath, cdnUrl, {
                onSuccess(successCallback, downloader, it)
            }, {
                onCancelled(cancelCallback)
            }, {
                onError(errorCallback, it)
            })
        }
    }

    private fun onSuccess(
        function: ((BookContentDownloader) -> Unit),
        downloader: BookContentDownloader,
        result: BookContentDownloader
    ) {
        runOnDownloadThread {
            function.invoke(result)
            tasks.remove(downloader)
        }
    }

    private fun onCancelled(function: () -> Unit) {
        runOnDownloadThread {
            function.invoke()
            clearTasks()
        }
    }
    private fun onError(function: (e: DaniMeError) -> Unit, error: DaniMeError) {
        runOnDownloadThread {
            function.invoke(error)
            clearTasks()
        }
    }

    /**
     * 保持しているタスクリストをクリアする
     */
    fun clearTasks() {
        tasks.forEach {
            it.cancel()
        }
        tasks.clear()
        onCancel = null
        // Both the flag and the executor shutdown are final. Later inline calls return early, and
        // later submissions are rejected.
        cancelled = true
        executor.shutdown()
    }

}
