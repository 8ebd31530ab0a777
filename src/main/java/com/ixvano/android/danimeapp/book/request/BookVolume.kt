/*
 * Unwraps the nested "volume" object of a response into a BookVolumeTitle, throwing
 * InvalidJsonParameter("volume") when the input is not a JSONObject or lacks that object.
 */
package com.ixvano.android.danimeapp.book.request

import org.json.JSONObject

class BookVolume(val volume: BookVolumeTitle) {
    @Suppress("UNUSED")
    constructor(jsonAny: Any) : this(volumeFrom(jsonAny))

    companion object {
        private fun volumeFrom(jsonAny: Any): BookVolumeTitle {
            val obj = jsonAny as? JSONObject
            val volume = obj?.optJSONObject("volume") ?: throw ApiResponseCheckError.InvalidJsonParameter("volume")
            return BookVolumeTitle(volume)
        }
    }
}
