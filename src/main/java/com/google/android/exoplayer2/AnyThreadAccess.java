package com.google.android.exoplayer2;

/**
 * Lets the player library drive an ExoPlayer from more than one thread (its caller's and its own
 * playback thread), as its engine always allowed: wrong-thread calls are then only logged.
 */
public final class AnyThreadAccess {
    private AnyThreadAccess() {
    }

    public static void allow(ExoPlayer player) {
        if (player instanceof ExoPlayerImpl) {
            ((ExoPlayerImpl) player).setThrowsWhenUsingWrongThread(false);
        }
    }
}
