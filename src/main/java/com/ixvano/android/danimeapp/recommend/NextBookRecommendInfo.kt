/*
 * Holds the title of a book work, the title of a specified volume and a URI for that volume. They
 * are read from JSON or from a parcel, and each missing value is stored as an empty string. The
 * parcel order is work title, volume title, then URI, and writeToParcel and the parcel constructor
 * must keep that order in step.
 */
package com.ixvano.android.danimeapp.recommend

import android.os.Parcel
import android.os.Parcelable
import com.ixvano.android.danimeapp.util.JSONObjectEx

/**
 * 次にお薦めの書籍情報
 */
class NextBookRecommendInfo : Parcelable {

    /**
     * 書籍作品情報のタイトル
     */
    val bookWorkInfoTitle: String

    /**
     * 書籍指定巻情報のタイトル
     */
    val bookSpecifiedVolumeInfoTitle: String

    /**
     * 書籍指定巻へのリンクに使うuri
     */
    val bookSpecifiedVolumeInfoUri: String

    /**
     * いずれかの情報が設定されている場合True
     */
    val isValid: Boolean
        get() = (bookWorkInfoTitle.isNotEmpty() || bookSpecifiedVolumeInfoTitle.isNotEmpty() || bookSpecifiedVolumeInfoUri.isNotEmpty())

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NextBookRecommendInfo> {
        override fun createFromParcel(parcel: Parcel): NextBookRecommendInfo {
            return NextBookRecommendInfo(parcel)
        }

        override fun newArray(size: Int): Array<NextBookRecommendInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * デフォルトのコンストラクタ
     */
    constructor() {
        bookWorkInfoTitle = ""
        bookSpecifiedVolumeInfoTitle = ""
        bookSpecifiedVolumeInfoUri = ""
    }

    /**
     * Keys absent from the JSON become empty strings, so isValid is false only when all three are
     * absent or empty.
     */
    constructor(json: JSONObjectEx) {
        bookWorkInfoTitle = json.optString("bookWorkInfoTitle") ?: ""
        bookSpecifiedVolumeInfoTitle = json.optString("bookSpecifiedVolumeInfoTitle") ?: ""
        bookSpecifiedVolumeInfoUri = json.optString("bookSpecifiedVolumeInfoUri") ?: ""
    }

    /**
     * 本クラスの内容を、Parcelに書き込む
     *
     * @param dest  書き込み先のParcel
     * @param flags 書き込み方法のフラグ
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order here must match the parcel constructor.
        dest.writeString(bookWorkInfoTitle)
        dest.writeString(bookSpecifiedVolumeInfoTitle)
        dest.writeString(bookSpecifiedVolumeInfoUri)
    }

    /**
     * Reads in the order writeToParcel writes, turning null reads into empty strings.
     */
    constructor(parcel: Parcel) {
        bookWorkInfoTitle = parcel.readString() ?: ""
        bookSpecifiedVolumeInfoTitle = parcel.readString() ?: ""
        bookSpecifiedVolumeInfoUri = parcel.readString() ?: ""
    }
}
