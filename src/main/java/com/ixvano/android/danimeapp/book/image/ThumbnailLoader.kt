/*
 * Queues thumbnail downloads in a high-priority list and a low-priority list, and runs at most
 * MAX_CONNECTION_COUNT fetches at once. addHighRequest and addLowRequest queue work and call
 * executeNext. executeNext takes high requests before low ones, increments requestingCount and
 * starts a BookImageRequest. Each fetch ends in ThumbnailFetchCallback.onResult. onResult
 * decrements the count, writes the bytes through CachedFile and notifies listeners keyed by URL.
 * It then calls executeNext again, so the queues drain as fetches finish. Changes to the queues,
 * counter and listeners happen while the loader's monitor is held.
 */
package com.ixvano.android.danimeapp.book.image

import android.content.Context
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Description:
 * サムネイル画像を取得するクラス
 */
internal class ThumbnailLoader {
    /**
     * Stays null only if createCacheDir threw.
     */
    private var cacheDir: File? = null
    /**
     * Number of fetches in flight: incremented in executeNext, decremented in
     * ThumbnailFetchCallback.onResult.
     */
    private var requestingCount = 0
    /**
     * A var because abortAll replaces both lists with new ones.
     */
    private var highRequests = mutableListOf<ThumbnailRequest>()
    private var lowRequests = mutableListOf<ThumbnailRequest>()
    private val listeners = ListenerMap()

    init {
        createCacheDir()
    }

    fun getCacheDir(): File? {
        return cacheDir
    }

    /**
     * True when the folder under the cache directory holds at least one regular file. It is false
     * when the folder is missing, because listFiles then returns null.
     */
    fun hasFiles(path: String): Boolean {
        val files = File(cacheDir.toString() + "/" + path).listFiles()
        return files?.filter { file ->
             file.isFile
        }?.isNotEmpty()?: false
    }

    /**
     * Returns false for a null id or url. Otherwise it returns CachedFile.exists() for that pair,
     * and the poll methods drop queued entries for which this is true without fetching them.
     */
    fun isValidRequest(id: String?, url: String?): Boolean {
        if (url == null) {
            Log.w("url is null")
            return false
        }
        if (id == null) {
            Log.w("id is null")
            return false
        }
        val file = CachedFile(id, url)
        return file.exists()
    }

    fun request(context: Context, id: String, url: String) {
        Log.v("request image data, id = $id, url = $url")
        val request = BookImageRequest(context, url)
        request.fetch(ThumbnailFetchCallback(url, this, id))
    }

    /**
     * Queued entries whose file already exists are dropped before the head is taken. For example,
     * with [a (cached), b, c] this returns b and leaves [c].
     */
    private fun pollHighRequest(): ThumbnailRequest? {
        highRequests.filter {
            isValidRequest(it.folderName, it.url)
        }.forEach {
            highRequests.remove(it)
        }
        if (highRequests.isNullOrEmpty()) {
            return null
        }
        return highRequests.removeAt(0)
    }

    private fun pollLowRequest(): ThumbnailRequest? {
        lowRequests.filter {
            isValidRequest(it.folderName, it.url)
        }.forEach {
            lowRequests.remove(it)
        }
        if (lowRequests.isNullOrEmpty()) {
            return null
        }
        return lowRequests.removeAt(0)
    }

    /**
     * The low queue is consulted only when the high queue is empty after pruning.
     */
    private fun nextRequest(): ThumbnailRequest? {
        val highRequest = pollHighRequest()
        if (highRequest != null) {
            return highRequest
        }
        Log.v("Book thumbnail high request is EMPTY. Start low request.")
        val lowRequest = pollLowRequest()
        if (lowRequest != null) {
            return lowRequest
        }
        Log.v("Book thumbnail all requests completed.")
        return null
    }

    /**
     * Starts at most one fetch per call. With 6 fetches in flight it does nothing, and the next
     * finished fetch calls it again.
     */
    private fun executeNext() {
        if (MAX_CONNECTION_COUNT > requestingCount) {
            val request = nextRequest()
            if (request == null) {
                Log.v("Book thumbnail all requests completed.")
                return
            }
            requestingCount++
            Log.v("Book thumbnail execute request " +
                    "url:${request.url} " +
                    "requestingCount:$requestingCount " +
                    "high:${highRequests.size} " +
                    "low:${lowRequests.size}")
            request(request.context, request.folderName, request.url)
        }
    }

    @Synchronized
    fun addHighRequest(context: Context, folderName: String, url: String, listener: ThumbnailCallback) {
        // Deleting the folder's files first means isValidRequest returns false for this entry. The
        // entry is then not pruned, and the thumbnail is downloaded again.
        if (hasFiles(folderName)) {
            abortById(folderName)
        }
        Log.v("Book thumbnail add high request url:$url")
        val req = ThumbnailRequest(context, folderName, url)
        highRequests.add(req)

        // A URL that already has listeners is treated as in flight. The new listener is appended
        // and executeNext is skipped, but the request itself stays queued.
        if (listeners.hasListener(url)) {
            Log.v("Book thumbnail already exists in listener. url:$url")
            listeners.addListener(url, listener)
            return
        }
        listeners.addListener(url, listener)
        executeNext()
    }

    @Synchronized
    fun addLowRequest(context: Context, folderName: String, url: String) {
        if (hasFiles(folderName)) {
            abortById(folderName)
        }
        Log.v("Book thumbnail add low request url:$url")
        val req = ThumbnailRequest(context, folderName, url)
        lowRequests.add(req)
        // Low requests register no listener, so nobody is notified when they finish; they only
        // fill the cache.
        if (listeners.hasListener(url)) {
            Log.v("Book thumbnail already exists in listener. url:$url")
            return
        }
        executeNext()
    }

    @Synchronized
    fun abortAllSynchronized() {
        // Clears both queues and all listeners, then deletes every cached file. Fetches already
        // in flight still call back afterwards.
        abortAll()
        CachedFile.listAll().forEach { file ->
            file.delete()
        }
    }

    @Synchronized
    fun abortById(id: String) {
        // Deletes the cached files only; queued requests and listeners for this id are left in
        // place.
        CachedFile.listForId(id).forEach { file ->
            file.delete()
        }
    }

    /**
     * requestingCount is not reset, so fetches still in flight decrement it correctly when they
     * finish.
     */
    private fun abortAll() {
        Log.v("Book abort all request thumbnail.")
        listeners.clear()
        highRequests = mutableListOf()
        lowRequests = mutableListOf()
    }

    inner class ThumbnailRequest(
        val context: Context,
        val folderName: String,
        val url: String
    )

    /**
     * Each URL maps to a CopyOnWriteArrayList, so listeners can be iterated while others are
     * added.
     */
    inner class ListenerMap {
        private val listenerMap = ConcurrentHashMap<String, MutableList<ThumbnailCallback>>()

        fun addListener(key: String, listener: ThumbnailCallback?) {
            if (listener == null)
                return
            val listeners = listenerMap[key]
            if (listeners != null) {
                listeners.add(listener)
                return
            }
            val newListenerList = CopyOnWriteArrayList<ThumbnailCallback>()
            newListenerList.add(listener)
            listenerMap[key] = newListenerList
        }

        fun hasListener(key: String) = listenerMap.containsKey(key)
        /**
         * Throws if the key is absent; the caller checks hasListener first while holding the
         * loader's lock.
         */
        fun getListeners(key: String) = listenerMap[key]!!
        fun removeListeners(key: String) {
            listenerMap.remove(key)
        }
        fun clear() = listenerMap.clear()
    }

    /**
     * A plain file with the directory's name is deleted so the directory can be created. Failures
     * here are only logged, and cacheDir is still assigned; only an exception leaves it null.
     */
    private fun createCacheDir() {
        try {
            val dir = File(MyApplication.getInstance().getExternalFilesDir("Books"), ".thumbnail")

            if (dir.exists() && !dir.isDirectory && !dir.delete()) {
                Log.w("getContentsDir. delete failed. dir=" + dir.absolutePath)
            }
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("getContentsDir. create failed. dir=" + dir.absolutePath)
            }
            this.cacheDir = dir
        } catch (e: Exception) {
            Log.e("getContentsDir. create failed. ", e)
        }
    }

    internal interface ThumbnailCallback {
        fun onComplete()
    }

    class ThumbnailFetchCallback(
        private val url: String,
        private val loader: ThumbnailLoader,
        private val id: String
    ) : BookImageRequest.ResultListener {
        override fun onResult(result: ByteArray?) {
            Log.v("Book thumbnail finish connection " +
                    "url:$url " +
                    "requestingCount:${loader.requestingCount} " +
                    "high:${loader.highRequests.size} " +
                    "low:${loader.lowRequests.size}")
            // Decremented before any other handling, so the connection slot is freed whether the
            // fetch succeeded or failed.
            synchronized(loader) {
                loader.requestingCount--
            }
            if (result == null) {
                Log.w("result data is null")
                // On a failed fetch, every listener for the URL is removed without being called,
                // so waiting callers get no onComplete.
                synchronized(loader) {
                    loader.listeners.removeListeners(url)
                }
            } else {
                synchronized(loader) {
                    // The write and the listener notification share one lock, so a listener is
                    // never called before its file is written.
                    CachedFile(id, url).write(result)

                    if (loader.listeners.hasListener(url)) {
                        val listeners = loader.listeners.getListeners(url)
                        listeners.forEach { listener ->
                            listener.onComplete()
                        }
                        loader.listeners.removeListeners(url)
                    }
                }
            }
            // Runs after every result, success or failure, so queued work keeps moving.
            synchronized(loader) {
                loader.executeNext()
            }
        }
    }

    companion object {
        private const val MAX_CONNECTION_COUNT = 6

        // NOTE: ThreadSafeなSingleton
        private var sharedInstance: ThumbnailLoader? = null
            get() {
                if (field == null) {
                    field = ThumbnailLoader()
                }
                return field
            }

        @Synchronized
        fun getInstance(): ThumbnailLoader {
            // Cannot throw, because the getter always assigns a value before returning.
            return sharedInstance!!
        }
    }
}
