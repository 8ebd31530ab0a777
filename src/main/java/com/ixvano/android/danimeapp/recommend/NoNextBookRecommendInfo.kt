/*
 * Holds the three strings of a book recommendation shown when there is no next episode, filled
 * either from a JSON object or from a Parcel, with any null value stored as an empty string. The
 * Parcel constructor and writeToParcel must keep the same field order: recommend title,
 * specified-volume title, specified-volume URI. isValid tells callers whether any of the three
 * fields has content.
 */
package com.ixvano.android.danimeapp.recommend

import android.os.Parcel
import android.os.Parcelable

import com.ixvano.android.danimeapp.util.JSONObjectEx

class NoNextBookRecommendInfo() : Parcelable{

    private var mBookRecommendInfoTitle = ""
    private var mBookSpecifiedVolumeInfoTitle = ""
    private var mBookSpecifiedVolumeInfoUri = ""

    val bookRecommendInfoTitle get() = mBookRecommendInfoTitle
    val bookSpecifiedVolumeInfoTitle get() = mBookSpecifiedVolumeInfoTitle
    val bookSpecifiedVolumeInfoUri get() = mBookSpecifiedVolumeInfoUri

    constructor(json: JSONObjectEx) : this(){
        mBookRecommendInfoTitle = json.optString("bookRecommendInfoTitle") ?: ""
        mBookSpecifiedVolumeInfoTitle = json.optString("bookSpecifiedVolumeInfoTitle") ?: ""
        mBookSpecifiedVolumeInfoUri = json.optString("bookSpecifiedVolumeInfoUri") ?: ""
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so any change to one order
     * must be made in the other.
     */
    constructor(parcel: Parcel) : this() {
        mBookRecommendInfoTitle = parcel.readString() ?: ""
        mBookSpecifiedVolumeInfoTitle = parcel.readString() ?: ""
        mBookSpecifiedVolumeInfoUri = parcel.readString() ?: ""
    }

    /**
     * True when at least one field is non-empty. For example, a title with an empty URI gives
     * true, and three empty strings give false.
     */
    fun isValid(): Boolean{
        return if (mBookRecommendInfoTitle.isNotEmpty()
            || mBookSpecifiedVolumeInfoTitle.isNotEmpty()
            || mBookSpecifiedVolumeInfoUri.isNotEmpty()) {
            true
        } else false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mBookRecommendInfoTitle)
        dest.writeString(mBookSpecifiedVolumeInfoTitle)
        dest.writeString(mBookSpecifiedVolumeInfoUri)
    }

    /**
     * Android uses this companion to rebuild instances from a Parcel and to allocate typed arrays.
     */
    companion object CREATOR : Parcelable.Creator<NoNextBookRecommendInfo> {
        override fun createFromParcel(parcel: Parcel): NoNextBookRecommendInfo {
            return NoNextBookRecommendInfo(parcel)
        }

        override fun newArray(size: Int): Array<NoNextBookRecommendInfo?> {
            return arrayOfNulls(size)
        }
    }

}
