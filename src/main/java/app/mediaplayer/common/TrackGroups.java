package app.mediaplayer.common;

import com.google.android.exoplayer2.Format;

/**
 * The track groups of one renderer, as the player lists them to its callers.
 */
public final class TrackGroups {

    private TrackGroups() {
    }

    /** One group: its formats, and whether the device can play at least one of them. */
    public static final class Group {
        public final Format[] formats;
        public final boolean available;

        public Group(Format[] formats, boolean available) {
            this.formats = formats;
            this.available = available;
        }
    }
}
