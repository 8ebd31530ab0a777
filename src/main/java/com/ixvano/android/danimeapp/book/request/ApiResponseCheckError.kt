/*
 * Exception raised when a response JSON field is missing or invalid, naming that field's key.
 */
package com.ixvano.android.danimeapp.book.request

sealed class ApiResponseCheckError(message: String) : Exception(message) {
    class InvalidJsonParameter(val key: String) : ApiResponseCheckError("invalid JSON parameter: $key")
}
