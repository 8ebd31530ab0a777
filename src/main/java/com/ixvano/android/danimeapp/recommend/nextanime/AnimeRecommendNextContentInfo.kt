/*
 * Holds the five text fields describing the next episode to recommend, filled from a JSON object
 * or a Parcel and passed between Android components as a Parcelable. Every field defaults to an
 * empty string, so the getters never return null. isValid reports whether any field got content.
 * The Parcel constructor and writeToParcel must handle the fields in the same order for a round
 * trip to rebuild the object.
 */
package com.ixvano.android.danimeapp.recommend.nextanime

import android.os.Parcel
import android.os.Parcelable

import com.ixvano.android.danimeapp.util.JSONObjectEx

class AnimeRecommendNextContentInfo : Parcelable {
    val animeNextContentInfoTitle : String
        get() = mAnimeNextContentInfoTitle
    val nextMainScenePath : String
        get() = mNextMainScenePath
    val nextPartDispNumber : String
        get() = mNextPartDispNumber
    val nextPartExp : String
        get() = mNextPartExp
    val nextPartTitle : String
        get() = mNextPartTitle

    /**
     * Backing fields start empty, so the no-argument constructor yields an object whose isValid
     * returns false.
     */
    private var mAnimeNextContentInfoTitle : String =""
    private var mNextMainScenePath : String =""
    private var mNextPartDispNumber : String =""
    private var mNextPartTitle : String =""
    private var mNextPartExp : String =""

    constructor()

    /**
     * Reads each field by its JSON key, and a null result from optString becomes an empty string.
     */
    constructor(json : JSONObjectEx){
        mAnimeNextContentInfoTitle = json.optString("animeNextContentInfoTitle") ?: ""
        mNextMainScenePath = json.optString("nextMainScenePath") ?: ""
        mNextPartDispNumber = json.optString("nextPartDispNumber") ?: ""
        mNextPartTitle = json.optString("nextPartTitle") ?: ""
        mNextPartExp = json.optString("nextPartExp") ?: ""
    }
    /**
     * Reads strings in exactly the order writeToParcel writes them: info title, scene path,
     * display number, part title, part explanation.
     */
    constructor(parcel: Parcel) : this() {
        mAnimeNextContentInfoTitle = parcel.readString() ?: ""
        mNextMainScenePath = parcel.readString() ?: ""
        mNextPartDispNumber = parcel.readString() ?: ""
        mNextPartTitle = parcel.readString() ?: ""
        mNextPartExp = parcel.readString() ?: ""
    }

    /**
     * True when at least one field is non-empty; an object with only nextPartTitle set still
     * counts as valid.
     */
    fun isValid() : Boolean {
        return mAnimeNextContentInfoTitle.isNotEmpty()
                || mNextMainScenePath.isNotEmpty()
                || mNextPartDispNumber.isNotEmpty()
                || mNextPartTitle.isNotEmpty()
                || mNextPartExp.isNotEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mAnimeNextContentInfoTitle)
        parcel.writeString(mNextMainScenePath)
        parcel.writeString(mNextPartDispNumber)
        parcel.writeString(mNextPartTitle)
        parcel.writeString(mNextPartExp)
    }

    companion object CREATOR : Parcelable.Creator<AnimeRecommendNextContentInfo> {
        override fun createFromParcel(parcel: Parcel): AnimeRecommendNextContentInfo {
            return AnimeRecommendNextContentInfo(parcel)
        }

        override fun newArray(size: Int): Array<AnimeRecommendNextContentInfo?> {
            return arrayOfNulls(size)
        }
    }

}
