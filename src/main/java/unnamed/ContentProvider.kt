package unnamed

import java.io.IOException
import java.io.InputStream

/** The files of an opened EPUB, as the viewer engine asks for them. */
interface ContentProvider {
    fun getContentSize(path: String): Long

    @Throws(IOException::class)
    fun openStream(path: String): InputStream?

    fun close()
}
