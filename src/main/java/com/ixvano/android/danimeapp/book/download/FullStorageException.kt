/*
 * Exception subclass with no message, cause or extra fields.
 */
package com.ixvano.android.danimeapp.book.download

class FullStorageException : Exception()
