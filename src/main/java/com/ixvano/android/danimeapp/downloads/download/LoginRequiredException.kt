/*
 * Thrown while parsing play info when the user must log in.
 */
package com.ixvano.android.danimeapp.downloads.download

class LoginRequiredException : Exception()
