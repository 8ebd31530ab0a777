package com.ixvano.android.danimeapp.cast

import android.app.Activity
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

class CastMediaRouter(activity: Activity) {

    private var mRouter: MediaRouter
    private val mSelector: MediaRouteSelector
    /**
     * Has no overrides; it is registered only so that discovery runs while it is attached.
     */
    private val mCallback = object : MediaRouter.Callback() {}

    init {
        //  Get the media router singleton instance.
        mRouter = MediaRouter.getInstance(activity)

        //  Create a route selector for the type of routes your app supports.
        mSelector = MediaRouteSelector.Builder()
            // These are the framework-supported intents
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .build()
    }

    /**
     * Pair each call with onStop; discovery keeps scanning for remote playback routes until the
     * callback is removed.
     */
    fun onStart() {
        //  Add a callback to start device discovery.
        mRouter.addCallback(
            mSelector, mCallback,
            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
        )
    }

    fun onStop() {
        //  Remove the callback to stop device discovery.
        mRouter.removeCallback(mCallback)
    }
}
