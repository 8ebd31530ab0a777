/*
 * Decides for an ExoPlayer instance when to keep loading media and when playback may start. It
 * uses duration thresholds plus a byte target checked against a shared DefaultAllocator. Builder
 * gathers millisecond settings, and the constructor turns them into microseconds. The player calls
 * onTracksSelected to fix the byte target, then polls shouldContinueLoading and
 * shouldStartPlayback. onPrepared, onStopped and onReleased reset the target and the loading flag,
 * and the last two also trim the allocator.
 */
package app.mediaplayer.common;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.MediaLog;

public class NeoLoadControl implements LoadControl {

    public static final class Builder {
        private int minBufferMs;
        private int maxBufferMs;
        private int bufferForPlaybackMs;
        private int bufferForPlaybackAfterRebufferMs;
        private int targetBufferBytes;
        /**
         * Has no setter, so every control built here gives time thresholds priority over size.
         */
        private final boolean prioritizeTimeOverSize;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setPlaybackBufferMs(int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public NeoLoadControl build() {
            // Both checks only log a warning; build still returns a control with the given values.
            // 4194304 bytes is 4 MiB.
            if (minBufferMs > maxBufferMs) {
                MediaLog.warn("NeoLoadControl", "minimum buffer duration " + minBufferMs + " is larger than maximum buffer duration " + maxBufferMs);
            }
            if (targetBufferBytes < 4194304) {
                MediaLog.warn("NeoLoadControl", "buffer is too small " + targetBufferBytes);
            }
            return new NeoLoadControl(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes, prioritizeTimeOverSize);
        }

        public Builder() {
            minBufferMs = 15000;
            maxBufferMs = 30000;
            bufferForPlaybackMs = 2500;
            bufferForPlaybackAfterRebufferMs = 5000;
            // C.LENGTH_UNSET means the size is computed from the selected tracks.
            targetBufferBytes = C.LENGTH_UNSET;
            prioritizeTimeOverSize = true;
        }
    }

    /**
     * Created with trimOnReset set to true, so reset also releases cached memory segments.
     */
    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final int targetBufferBytesOverride;
    private final boolean prioritizeTimeOverSizeThresholds;
    /**
     * The byte target in effect. It is 0 after any reset until the next track selection, so until
     * then any allocation counts as reaching it.
     */
    private int targetBufferSize;
    /**
     * Carries the previous loading decision, which gives shouldContinueLoading its hysteresis
     * between the minimum and maximum durations.
     */
    private boolean isBuffering;

    @Override
    public void onPrepared() {
        reset(false);
    }

    @Override
    public void onTracksSelected(Renderer[] pRenders, TrackGroupArray trackGroupArray, ExoTrackSelection[] trackSelectionArray) {
        // Recomputed on every track selection; C.LENGTH_UNSET derives the size from the renderers
        // that have a selected track.
        targetBufferSize = targetBufferBytesOverride == C.LENGTH_UNSET ? calculateTargetBufferSize(pRenders, trackSelectionArray) : targetBufferBytesOverride;
        allocator.setTargetBufferSize(targetBufferSize);
    }

    /**
     * Converts a duration to playout time at the given speed, for example 3000 ms at 1.5x gives
     * 2000 ms; speed 1 skips the division.
     */
    private long scaleByPlaybackSpeed(long durationMs, float speed) {
        if (speed == 1.0f) {
            return durationMs;
        } else {
            return (long) (durationMs / speed);
        }
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        boolean targetBufferExceeded = allocator.getTotalBytesAllocated() >= targetBufferSize;
        long minBufferDurationUs = minBufferUs;
        float absSpeed = Math.abs(playbackSpeed);
        // Above normal speed the minimum is scaled to media time and never exceeds maxBufferUs.
        if (absSpeed > 1.0f) {
            // Example with the defaults at 2x: 15 s of playout covers 30 s of media, and the cap
            // at maxBufferUs (30 s) leaves it at 30 s.
            minBufferDurationUs = Math.min(Util.getMediaDurationForPlayoutDuration(minBufferUs, absSpeed), maxBufferUs);
        }
        // Below the minimum, loading continues even past the byte target while time has priority.
        // Above the maximum, or at the byte target, it stops. In between, the previous decision
        // stands.
        if (bufferedDurationUs < minBufferDurationUs) {
            isBuffering = prioritizeTimeOverSizeThresholds || !targetBufferExceeded;
        } else if (bufferedDurationUs > maxBufferUs || targetBufferExceeded) {
            isBuffering = false;
        }
        return isBuffering;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float speed, boolean rebuffering, long remainingTimeUs) {
        // Converts buffered media time to playout time, for example 6 s buffered at 2x counts as 3
        // s.
        long effectiveBufferUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, speed);
        long minBufferUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        // C.TIME_UNSET marks an unknown remaining time
        if (remainingTimeUs != C.TIME_UNSET) {
            // Near the end of the media the threshold shrinks to half the remaining time, for
            // example 3 s left gives min(1.5 s, 2.5 s) = 1.5 s.
            minBufferUs = Math.min(remainingTimeUs / 2L, minBufferUs);
        }
        // A threshold of zero or less starts playback at once; the byte target can start playback
        // only when size has priority.
        return (minBufferUs <= 0L || effectiveBufferUs >= minBufferUs || (!prioritizeTimeOverSizeThresholds && allocator.getTotalBytesAllocated() >= targetBufferSize));
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public long getBackBufferDurationUs() {
        return 0L;
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    /**
     * renderers and trackSelectionArray are read in parallel by index, so the selection array must
     * be at least as long. Renderers without a selection add nothing.
     */
    public int calculateTargetBufferSize(Renderer[] renderers, ExoTrackSelection[] trackSelectionArray) {
        int size = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelectionArray[i] != null) {
                size += defaultBufferSize(renderers[i].getTrackType());
            }
        }
        return size;
    }

    /** The buffer size that ExoPlayer's DefaultLoadControl gives a track type. */
    private static int defaultBufferSize(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_DEFAULT:
                return DefaultLoadControl.DEFAULT_MUXED_BUFFER_SIZE;
            case C.TRACK_TYPE_AUDIO:
                return DefaultLoadControl.DEFAULT_AUDIO_BUFFER_SIZE;
            case C.TRACK_TYPE_VIDEO:
                return DefaultLoadControl.DEFAULT_VIDEO_BUFFER_SIZE;
            case C.TRACK_TYPE_TEXT:
                return DefaultLoadControl.DEFAULT_TEXT_BUFFER_SIZE;
            case C.TRACK_TYPE_METADATA:
                return DefaultLoadControl.DEFAULT_METADATA_BUFFER_SIZE;
            case C.TRACK_TYPE_CAMERA_MOTION:
                return DefaultLoadControl.DEFAULT_CAMERA_MOTION_BUFFER_SIZE;
            case C.TRACK_TYPE_IMAGE:
                return DefaultLoadControl.DEFAULT_IMAGE_BUFFER_SIZE;
            case C.TRACK_TYPE_NONE:
                return 0;
            default:
                // Any unlisted track type is rejected, which aborts the target computation in
                // onTracksSelected.
                throw new IllegalArgumentException();
        }
    }

    /**
     * The allocator is released only through onStopped() and onReleased(); onPrepared() just clears the state.
     */
    private void reset(boolean releaseAllocator) {
        targetBufferSize = 0;
        isBuffering = false;
        if (releaseAllocator) {
            allocator.reset();
        }
    }

    public NeoLoadControl(int minBufferDurationMs, int maxBufferDurationMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds) {

        allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Stored in microseconds, the unit of the player callbacks; multiplying by 1000L widens to
        // long before the product can overflow an int.
        minBufferUs = minBufferDurationMs * 1000L;
        maxBufferUs = maxBufferDurationMs * 1000L;
        bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        targetBufferBytesOverride = targetBufferBytes;
        this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
    }
}
