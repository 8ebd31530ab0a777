/*
 * Chooses which search URL to open from the current page's path: book search, goods search, or the
 * general search when neither matches.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.R
import java.net.URL

class SearchUrlResolver {
    private val bookPaths = listOf(
        "/animestore/book/tp",
        "/animestore/book/content",
        "/animestore/book/sch",
        "/animestore/book/CF/search_book",
        "/animestore/comic_viewer/viewer.html",
        "/animestore/mpb_viw",
        "/animestore/book/vol",
        "/animestore/book/CF/free_books",
        "/animestore/book/CF/howto_point_return",
        "/animestore/book/CF/after_read",
        "/animestore/mpb_coin",
        "/animestore/book/CF/lib",
        "/animestore/book/CF/feature_book",
        "/animestore/mpb_hst",
        "/animestore/book/CF/lib_vol",
        "/animestore/mpb_lib_arch"
    )
    private val goodsPaths = listOf(
        "/animestore/mpe_fav",
        "/animestore/mpe_viw",
        "/animestore/mpe_hst",
        "/animestore/mpe_user",
        "/animestore/ec/CF/search_goods",
        "/animestore/ec/sch"
    )

    /**
     * Only the URL path is compared, by prefix, so host and query are ignored, and book paths are
     * checked before goods paths. A null URL gives the general search, while a malformed one makes
     * URL() throw MalformedURLException.
     */
    fun resolveSearchUrl(currentUrl: String?): String {
        currentUrl?.let {
            val path = URL(it).path
            // Example: /animestore/book/vol/123 starts with /animestore/book/vol and returns the
            // book search URL. Any longer path sharing a listed prefix also matches.
            bookPaths.forEach { bookPath ->
                if (path.startsWith(bookPath)) return AccessPoint.getUrl(R.id.url_search_book)
            }
            goodsPaths.forEach { goodsPath ->
                if (path.startsWith(goodsPath)) return AccessPoint.getUrl(R.id.url_search_goods)
            }
        }
        return AccessPoint.getUrl(R.id.url_search)
    }
}
