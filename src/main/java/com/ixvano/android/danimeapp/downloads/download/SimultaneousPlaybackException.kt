/*
 * Thrown while parsing play info when simultaneous playback is refused.
 */
package com.ixvano.android.danimeapp.downloads.download

class SimultaneousPlaybackException : Exception()
