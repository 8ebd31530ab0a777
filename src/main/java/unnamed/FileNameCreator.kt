/*
 * Builds local file names from URL strings: the anime variant puts the query between the name and
 * its extension, and the book variant keeps only the last path segment. Both log and return null
 * on any exception.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

import java.net.MalformedURLException
import java.net.URL

class FileNameCreator{
    fun createAnimeFileName(url: String): String? {
        // Last path segment without its extension, then "-" and the query if present, then the extension

        try {
            val url = URL(url)
            var fileName = url.path.substringAfterLast('/')
            val extension = if (fileName.contains('.')) '.' + fileName.substringAfterLast('.') else ""
            fileName = fileName.removeSuffix(extension)
            if (url.query != null) {
                fileName += '-' + url.query
            }
            fileName += extension
            return fileName
        }catch (e : MalformedURLException) {
            Log.e("URL initialize failure exception: $e url:$url")
            return null
        }catch (e: Exception) {
            Log.e("createAnimeFileName failure exception: $e url:$url")
            return null
        }
    }

    /**
     * The query is dropped, and a path ending in '/' gives an empty name.
     */
    fun createBookFileName(url: String): String? {
        try {
            val url = URL(url)

            return url.path.substringAfterLast('/')
        }catch (e : MalformedURLException) {
            Log.e("URL initialize failure exception: $e url:$url")
            return null
        }catch (e: Exception) {
            Log.e("createBookFileName failure exception: $e url:$url")
            return null
        }
    }
}
