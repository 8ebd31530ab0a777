/*
 * An exception that exposes a DaniMeError through its public bookRequestError field.
 */
package com.ixvano.android.danimeapp.error

import unnamed.DaniMeError

class BookRequestErrorException(
    val bookRequestError: DaniMeError
) : Exception()
