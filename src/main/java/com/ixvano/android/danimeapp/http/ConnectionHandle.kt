/*
 * Lets the holder of a running request stop it with one cancel call.
 */
package com.ixvano.android.danimeapp.http

interface ConnectionHandle {
    fun cancel()
}
