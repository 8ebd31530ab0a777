/*
 * Shows a book image for a URL. An empty URL gets a no-image drawable, a cached URL gets the
 * shared cache's bitmap, and any other URL is fetched over the network. Fetched bytes are decoded
 * on a background thread, cached, and posted to the main thread. Each call records its URL in
 * latestUrl, and every display step checks it again, so results for an older URL are dropped once
 * the view has been given a newer one.
 */
package com.ixvano.android.danimeapp.recommend

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.image.BookImageRequest
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.IOUtils
import kotlin.concurrent.thread
import unnamed.MainThreadRunner

/**
 * おすすめ情報に表示する、書籍画像View
 */
class BookRecommendImageView : AppCompatImageView {

    /**
     * The URL of the most recent setImage call; completions for any other URL are discarded.
     */
    internal var latestUrl = ""

    /**
     * 画像を表示する。
     *
     * URLが空の場合はNoImage画像、キャッシュがある場合はキャッシュ画像を表示し、
     * それ以外はURLから画像を取得して表示する。
     *
     * @param url 表示する画像
     * @param noImageType NoImageの表示情報
     */
    fun setImage(url: String, noImageType: NoImageType) {
        @DrawableRes val noImageName = noImageType.getDrawableResourceId()
        // Set before any branch, so late callbacks from earlier requests already see the new URL.
        latestUrl = url
        if (url.isEmpty()) {
            setNoImage(url, noImageName)
        } else {
            val bitmap = BookRecommendImageCache.shared[url]
            if (null != bitmap) {
                setImage(bitmap, url)
            } else {
                setRemoteImage(url, noImageName)
            }
        }
    }

    /**
     * View上に表示するImage情報の設定のみを実施する。
     *
     * @param bitmap 表示するBitmap画像
     * @param url 最新のURLと一致していたら表示する
     */
    private fun setImage(bitmap: Bitmap, url: String) {
        // The URL is compared when the block runs on the main thread, not when it is posted, so a
        // newer URL set in between still wins.
        MainThreadRunner.runOnMainThread {
            if (latestUrl == url) {
                setImageBitmap(bitmap)
            }
        }
    }

    /**
     * NoImage画像を表示する
     *
     * @param url 最新のURLと一致していたら表示する
     * @param noImageName NoImage画像ID
     */
    internal fun setNoImage(url: String, @DrawableRes noImageName: Int) {
        MainThreadRunner.runOnMainThread {
            if (latestUrl == url) {
                setImageResource(noImageName)
            }
        }
    }

    /**
     * URLのレスポンスデータから画像を取得する（非同期）
     *
     * レスポンスがあったら別スレッドでBitmapに変換し、ViewのImage更新処理のみをメインスレッドから行う。
     *
     * @param url 取得する画像のURL
     * @param noImageName レスポンスに画像情報がなかったときに対応のため取得しておく
     */
    private fun setRemoteImage(url: String, @DrawableRes noImageName: Int) {
        // 表示中の画像をクリア
        setImageDrawable(null)

        // 書籍情報画像の取得
        val context: Context = context
        val request = BookImageRequest(context, url)
        request.fetch(object : BookImageRequest.ResultListener {
            override fun onResult(result: ByteArray?) {
                Log.v("response reached, url = $url")
                // A null result shows the no-image drawable and caches nothing, so the next
                // setImage for this URL fetches again.
                if (null == result) {
                    // 異常時はエラー画像のみ表示してリターン
                    Log.w("result data is null")
                    setNoImage(url, noImageName)
                    return
                }
                // 正常時は別スレッドでBitmapに変換して表示
                thread {
                    // When the view has moved to another URL meanwhile, the bytes are neither
                    // decoded nor cached.
                    if (latestUrl == url) {
                        val bitmap = IOUtils.bytesToBitmap(result)
                        // Bytes that do not decode show the no-image drawable and are not cached.
                        if (null == bitmap) {
                            setNoImage(url, noImageName)
                            return@thread
                        }
                        // Bitmapのキャッシュ
                        BookRecommendImageCache.shared.put(url, bitmap)
                        // Viewに結果の表示
                        setImage(bitmap, url)
                    }
                }
            }
        })
    }

    /**
     * NoImageの種別を表すEnum
     */
    enum class NoImageType {
        NO_IMAGE,
        NO_IMAGE_NEXT_CONTENT;

        /**
         * Maps each constant to its drawable; the when covers both constants, so no else branch is
         * needed.
         */
        fun getDrawableResourceId(): Int {
            return when (this) {
                NO_IMAGE -> R.drawable.ic_anime_recommend_no_image
                NO_IMAGE_NEXT_CONTENT -> R.drawable.ic_anime_recommend_no_image_next_content
            }
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
