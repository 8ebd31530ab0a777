/*
 * Stores a URL as its string form, which can be set only from a URL object.
 */
package unnamed

import java.net.URL

class UrlHolder {
    var url: String = ""
        private set

    fun setUrl(url: URL) {
        this.url = url.toString()
    }
}
