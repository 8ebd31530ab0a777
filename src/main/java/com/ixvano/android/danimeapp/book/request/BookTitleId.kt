/*
 * Wraps a title id read from JSON. The Any constructor throws InvalidJsonParameter("id") when the
 * input is not a JSONObject or the id read from it is empty.
 */
package com.ixvano.android.danimeapp.book.request

import org.json.JSONObject
import unnamed.JsonFieldReader

class BookTitleId(val id: String) {
    @Suppress("UNUSED")
    constructor(jsonAny: Any) : this(idFrom(jsonAny))

    companion object {
        private fun idFrom(jsonAny: Any): String {
            val obj = jsonAny as? JSONObject ?: throw ApiResponseCheckError.InvalidJsonParameter("id")
            val reader = JsonFieldReader(obj)
            val id = reader.readString("id")
            if (id.isEmpty()) {
                throw ApiResponseCheckError.InvalidJsonParameter("id")
            }
            return id
        }
    }
}
