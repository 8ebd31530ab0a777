/*
 * Holds a related-book recommendation's title and detail-screen URI, built either from JSON or
 * from a Parcel and written back to a Parcel. Both fields start as empty strings and are set only
 * by the secondary constructors, so a missing or null value ends up as "" rather than null.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

import android.os.Parcel
import android.os.Parcelable

import com.ixvano.android.danimeapp.util.JSONObjectEx

class RelatedBookInfo() : Parcelable {
    /**
     * おすすめ情報のタイトル.
     */
    var bookRecommendInfoTitle: String = ""
        private set

    /**
     * おすすめ情報詳細画面のURI.
     */
    var bookRecommendInfoUri: String = ""
        private set

    /**
     * コンストラクタ.
     * JSONObjectExより生成
     *
     * @param json JSONデータ
     */
    constructor(json: JSONObjectEx) : this() {
        bookRecommendInfoTitle =
            json.optString("bookRecommendInfoTitle").orEmpty()
        bookRecommendInfoUri =
            json.optString("bookRecommendInfoUri").orEmpty()
    }

    /**
     * コンストラクタ.
     * Parcelから生成
     *
     * @param parcel Parcelデータ
     */
    constructor(parcel: Parcel) : this() {
        bookRecommendInfoTitle = parcel.readString().orEmpty()
        bookRecommendInfoUri = parcel.readString().orEmpty()
    }

    /**
     * 有効/無効判定.
     * 下記の条件に適合するものは無効とみなす
     *  ・タイトルとURIが共に空文字列
     *
     * @return true:有効 false:無効
     */
    fun isValid(): Boolean {
        // An item with only one field filled, such as a title with no URI, still counts as valid.
        return bookRecommendInfoTitle.isNotEmpty() || bookRecommendInfoUri.isNotEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This write order must match the reads in the Parcel constructor, or the title and URI
        // would be swapped after unparceling.
        parcel.writeString(bookRecommendInfoTitle)
        parcel.writeString(bookRecommendInfoUri)
    }

    /**
     * Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<RelatedBookInfo> {
        override fun createFromParcel(parcel: Parcel): RelatedBookInfo {
            return RelatedBookInfo(parcel)
        }

        override fun newArray(size: Int): Array<RelatedBookInfo?> {
            return arrayOfNulls(size)
        }
    }
}
