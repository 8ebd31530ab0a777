/*
 * IOException that carries an optional HTTP status code as text.
 */
package com.ixvano.android.danimeapp.http

import java.io.IOException

class HttpResponseException(code: Int?, message:String?) : IOException(message){
     val statusCode: String? = code?.toString()
}
