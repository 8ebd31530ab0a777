/*
 * Parses a recommendation response into a heading title and a list of entries, and carries both
 * between components as a Parcelable. The JSON constructor walks the "recommendContentInfo" array
 * and maps each entry's type to banner or content. It keeps only entries that have an image URL
 * and a content URI, plus a title for content entries. The parcel constructor and writeToParcel
 * must stay in step: the title string first, then the typed list, where each entry writes and
 * reads six strings in a fixed order. Validity comes from the title or from any entry with a
 * non-empty field.
 */
package com.ixvano.android.danimeapp.recommend

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

/**
 * アニメおすすめコンテンツ情報
 *
 * アニメおすすめコンテンツ情報を取得した際に受け取るデータクラス
 */
class AnimeRecommends : Parcelable {

    /**
     * アニメおすすめコンテンツ情報リスト
     */
    private val mAnimeRecommends: ArrayList<AnimeRecommend>

    /**
     * アニメおすすめコンテンツ情報配列
     */
    val recommendingInfo: List<AnimeRecommend>
        get() = mAnimeRecommends

    /**
     * アニメおすすめコンテンツ情報件数
     */
    val size: Int
        get() = mAnimeRecommends.size

    /**
     * アニメおすすめコンテンツ・タイトル
     */
    var animeRecommendInfoTitle: String
        private set

    /**
     * データの有効性チェック
     */
    val isValid: Boolean
        get() {
            // A non-empty title alone makes the data valid, even with no entries at all.
            if (animeRecommendInfoTitle.isNotEmpty()) {
                return true
            }
            // With no title and no entries the data is invalid; otherwise one entry with any
            // non-empty field is enough.
            if (0 == size) {
                return false
            }
            for (recommend in mAnimeRecommends) {
                if (recommend.isValid) {
                    return true
                }
            }
            return false
        }

    /**
     * The type constants sit here so the nested entry class can compare against TYPE_BANNER.
     */
    companion object CREATOR : Parcelable.Creator<AnimeRecommends> {

        private const val TYPE_CONTENT = "CONTENT"
        private const val TYPE_BANNER = "BANNER"

        override fun createFromParcel(parcel: Parcel): AnimeRecommends {
            return AnimeRecommends(parcel)
        }

        override fun newArray(size: Int): Array<AnimeRecommends?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * デフォルトのコンストラクタ
     */
    constructor() {
        animeRecommendInfoTitle = ""
        mAnimeRecommends = ArrayList()
    }

    /**
     * Reads in the same order writeToParcel writes: title, then the typed entry list; a null title
     * becomes empty.
     */
    private constructor(parcel: Parcel) {
        animeRecommendInfoTitle = ""
        mAnimeRecommends = ArrayList()
        animeRecommendInfoTitle = parcel.readString() ?: ""
        parcel.readTypedList(mAnimeRecommends, AnimeRecommend.CREATOR)
    }

    constructor(json: JSONObjectEx) {
        animeRecommendInfoTitle = ""
        mAnimeRecommends = ArrayList()
        try {
            // The elvis keeps the title non-null whatever optString returns.
            animeRecommendInfoTitle = json.optString("animeRecommendInfoTitle") ?: ""
            val items = json.optJSONArray("recommendContentInfo")
            // A missing array leaves the list empty but keeps the title already read.
            if (null == items) {
                Log.v("recommend is none.")
                return
            }
            val length = items.length()
            for (i in 0 until length) {
                // Each element is wrapped as a JSONObjectEx by passing its JSON text back through
                // the constructor.
                val item = JSONObjectEx(items.getJSONObject(i).toString())
                // An absent recommendType falls back to content.
                var type = item.optString("recommendType", TYPE_CONTENT) ?: ""
                // バナー以外はコンテンツとして扱う
                if (TYPE_BANNER != type) {
                    // The comparison is case-sensitive, so a value such as "banner" in lower case,
                    // or an empty one, also becomes CONTENT here.
                    type = TYPE_CONTENT
                }
                val title = item.optString("recommendTitle") ?: ""
                val imageUrl = item.optString("imageUrl") ?: ""
                val url = item.optString("contentInfoUri") ?: ""
                // Both URLs are required, and a title only for content: a banner with an empty
                // title is kept, while a content entry with an empty title is skipped.
                if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(url)
                        && (TYPE_CONTENT != type || !TextUtils.isEmpty(title))) {
                    val recommend = AnimeRecommend()
                    recommend.mType = type
                    recommend.mRecommendTitle = title
                    // Episode number and comment are optional and default to empty strings.
                    recommend.mEpisodeNo = item.optString("episodeNo") ?: ""
                    recommend.mComment = item.optString("comment") ?: ""
                    recommend.mImageUrl = imageUrl
                    recommend.mContentInfoUri = url
                    mAnimeRecommends.add(recommend)
                    Log.v("recommend show. line=" + i + ", title=" + recommend.mRecommendTitle
                            + ", episode=" + recommend.mEpisodeNo
                            + ", comment=" + recommend.mComment
                            + ", url=" + recommend.mContentInfoUri)
                } else {
                    Log.v("recommend skip. line=" + i + ", title=" + title
                            + ", imageUrl=[" + imageUrl + "]" + ", type=" + type
                            + ", contentInfoUri=[" + url + "]")
                }
            }
        } catch (e: JSONException) {
            // A JSON error stops parsing at that element; the title and the entries added before
            // it are kept.
            Log.w("failed. " + e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * 本クラスの内容を、Parcelに書き込む
     *
     * @param dest  書き込み先のParcel
     * @param flags 書き込み方法のフラグ
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order here must match the parcel constructor.
        dest.writeString(animeRecommendInfoTitle)
        dest.writeTypedList(mAnimeRecommends)
    }

    /**
     * One recommendation entry; every field is a string that defaults to empty, so parceling and
     * validity checks never see null.
     */
    class AnimeRecommend : Parcelable {

        /**
         * 種別
         */
        var mType = ""

        /**
         * アニメおすすめコンテンツ・タイトル
         */
        var mRecommendTitle = ""

        /**
         * アニメおすすめコンテンツ・エピソード番号
         */
        var mEpisodeNo = ""

        /**
         * アニメおすすめコンテンツ・コメント
         */
        var mComment = ""

        /**
         * アニメおすすめコンテンツ・イメージURL
         */
        var mImageUrl = ""

        /**
         * アニメおすすめコンテンツ・コンテンツURL
         */
        var mContentInfoUri = ""

        /**
         * Case-sensitive comparison with "BANNER"; entries built by the JSON constructor hold only
         * BANNER or CONTENT.
         */
        val isBanner: Boolean
            get() = TYPE_BANNER == mType

        /**
         * True when any of the six fields is non-empty; an entry from the default constructor that
         * is left untouched is invalid.
         */
        val isValid: Boolean
            get() = mType.isNotEmpty() || mRecommendTitle.isNotEmpty()
                    || mEpisodeNo.isNotEmpty() || mComment.isNotEmpty()
                    || mImageUrl.isNotEmpty() || mContentInfoUri.isNotEmpty()

        constructor()

        /**
         * Reads the six strings in the order writeToParcel writes them, turning null reads into
         * empty strings.
         */
        constructor(parcel: Parcel) : this() {
            mType = parcel.readString() ?: ""
            mRecommendTitle = parcel.readString() ?: ""
            mEpisodeNo = parcel.readString() ?: ""
            mComment = parcel.readString() ?: ""
            mImageUrl = parcel.readString() ?: ""
            mContentInfoUri = parcel.readString() ?: ""
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order is type, title, episode, comment, image URL, content URI, which must match the
         * parcel constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(mType)
            dest.writeString(mRecommendTitle)
            dest.writeString(mEpisodeNo)
            dest.writeString(mComment)
            dest.writeString(mImageUrl)
            dest.writeString(mContentInfoUri)
        }

        companion object CREATOR : Parcelable.Creator<AnimeRecommend> {
            override fun createFromParcel(parcel: Parcel): AnimeRecommend {
                return AnimeRecommend(parcel)
            }

            override fun newArray(size: Int): Array<AnimeRecommend?> {
                return arrayOfNulls(size)
            }
        }
    }
}
