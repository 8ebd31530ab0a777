/*
 * Holds a java.net.URL set at construction and returns it unchanged.
 */
package unnamed

import java.net.URL

class UrlHolder2(private val url: URL) {
    fun getUrl(): URL {
        return url
    }
}
