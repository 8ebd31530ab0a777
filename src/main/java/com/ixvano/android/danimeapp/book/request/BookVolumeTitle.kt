/*
 * Reads the nested "title" object and builds its BookTitleId from it. A non-JSONObject input or a
 * missing object throws InvalidJsonParameter("volume.title").
 */
package com.ixvano.android.danimeapp.book.request

import org.json.JSONObject

class BookVolumeTitle(val title: BookTitleId) {
    @Suppress("UNUSED")
    constructor(jsonAny: Any) : this(titleFrom(jsonAny))

    companion object {
        private fun titleFrom(jsonAny: Any): BookTitleId {
            val obj = jsonAny as? JSONObject
            val title = obj?.optJSONObject("title") ?: throw ApiResponseCheckError.InvalidJsonParameter("volume.title")
            return BookTitleId(title)
        }
    }
}
