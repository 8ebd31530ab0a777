/*
 * Content source that reads sizes and streams through a ContentProvider held only weakly and set
 * by setContentRef. Before the provider is set, or after it has been collected, each call falls
 * back to a default result.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * ContentProvider を弱参照で保持して利用するクラス
 */
class WeakContentSource() : EpubBook2() {

    // ContentProvider のWeakReference
    private var contentRef: WeakReference<ContentProvider>? = null

    override fun getSize(path: String): Long {
        Log.v("ManLib->App getContentSize")
        val provider = contentRef?.get()
        if (provider != null) {
            return provider.getContentSize(path)
        }
        // Zero is returned when no provider is reachable.
        return 0
    }

    @Throws(IOException::class)
    override fun openStream(path: String): InputStream {
        Log.v("ManLib->App openContent")
        val provider = contentRef?.get()
        if (provider != null) {
            val stream = provider.openStream(path)
            if (stream != null) {
                return stream
            }
        }
        // Thrown when the provider is gone or returns no stream.
        throw java.io.IOException()
    }

    fun close() {
        val provider = contentRef?.get()
        // Does nothing when no provider is reachable.
        provider?.close()
    }
    fun setContentRef(contentRef: WeakReference<ContentProvider>?){
        this.contentRef = contentRef
    }
}
