package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.ixvano.android.danimeapp.book.image.BitmapCache
import com.ixvano.android.danimeapp.book.image.CachedFile
import com.ixvano.android.danimeapp.book.image.ThumbnailLoader
import unnamed.BookContentsDetail

/**
 * A book cover: shows the placeholder, then the thumbnail from the cache folder, fetched through
 * ThumbnailLoader when it is not stored yet. Decoded bitmaps go to BitmapCache under the url and
 * the screen's class name.
 */
class BookThumbnailImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var currentUrl: String? = null

    /** The key names the cache folder when it is a String (an id, no path); other keys use the url's hash. */
    fun setImageUrl(id: String?, detail: Any?, uniqueIdentifier: String, noImageResId: Int) {
        val (url, key) = resolve(id, detail)
        currentUrl = url
        setImageResource(noImageResId)
        if (url.isNullOrEmpty()) {
            return
        }
        val folder = (key as? String)?.takeIf { it.isNotEmpty() && '/' !in it } ?: url.hashCode().toString()
        if (showFile(CachedFile(folder, url), url, uniqueIdentifier)) {
            return
        }
        ThumbnailLoader.getInstance().addHighRequest(context, folder, url,
            object : ThumbnailLoader.ThumbnailCallback {
                override fun onComplete() {
                    post {
                        if (currentUrl == url) {
                            showFile(CachedFile(folder, url), url, uniqueIdentifier)
                        }
                    }
                }
            })
    }

    /** As setImageUrl, but a bitmap already decoded for this url and screen is shown at once. */
    fun setImageUrlWithCache(id: String?, detail: Any?, uniqueIdentifier: String, noImageResId: Int) {
        val url = resolve(id, detail).first
        val cached = url?.let { BitmapCache.instance[it, uniqueIdentifier] }
        if (cached != null) {
            currentUrl = url
            setImageBitmap(cached)
            return
        }
        setImageUrl(id, detail, uniqueIdentifier, noImageResId)
    }

    /**
     * The library's cells give (volume id, its BookContentsDetail): the url is the detail's and the
     * id names the folder. Otherwise the first is the url and the second the folder's id.
     */
    private fun resolve(id: String?, detail: Any?): Pair<String?, Any?> =
        (detail as? BookContentsDetail)?.let { it.thumbnailUrl to id } ?: (id to detail)

    private fun showFile(file: CachedFile, url: String, uniqueIdentifier: String): Boolean {
        if (!file.exists()) {
            return false
        }
        val bitmap = file.decodeBitmap(width.takeIf { it > 0 } ?: DEFAULT_SIZE,
            height.takeIf { it > 0 } ?: DEFAULT_SIZE) ?: return false
        BitmapCache.instance.put(url, uniqueIdentifier, bitmap)
        setImageBitmap(bitmap)
        return true
    }

    private companion object {
        const val DEFAULT_SIZE = 256
    }
}
