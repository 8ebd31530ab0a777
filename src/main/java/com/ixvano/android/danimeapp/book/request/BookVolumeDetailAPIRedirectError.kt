/*
 * Exception whose only payload is a redirect URL string.
 */
package com.ixvano.android.danimeapp.book.request

class BookVolumeDetailAPIRedirectError(val redirectURL: String) : Exception()
