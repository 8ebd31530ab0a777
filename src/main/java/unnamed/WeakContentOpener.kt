/*
 * Serves BookReader stream requests from bytes read through a weakly held FileStore, wrapping them
 * in memory.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * A BookReader implementation that reads content through a weakly held
 * FileStore reference.
 */
class WeakContentOpener : BookReader() {
    private var provider: WeakReference<out FileStore>? = null

    override fun openStream(path: String): InputStream {
        Log.v("ManLib->App openContent")
        val bytes = provider?.get()?.readBytes(path)
        return if (bytes != null) {
            ByteArrayInputStream(bytes)
        } else {
            // On a failed read, the path is handed to deleteFile before the IOException is thrown.
            // With no provider, neither the read nor the delete happens, and it still throws.
            provider?.get()?.deleteFile(path)
            throw IOException()
        }
    }

    fun setProvider(provider: WeakReference<out FileStore>) {
        this.provider = provider
    }
}
