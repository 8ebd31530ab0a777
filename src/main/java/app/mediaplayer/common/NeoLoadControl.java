package app.mediaplayer.common;

import com.google.android.exoplayer2.h;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.m0;
import com.google.android.exoplayer2.source.i0;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.util.r0;
import com.google.android.exoplayer2.x;

import ini.dcm.mediaplayer.ibis.MediaLog;

import unnamed.SelectedTrack;

public class NeoLoadControl implements x {

    public static final class Builder {
        private int minBufferMs;
        private int maxBufferMs;
        private int bufferForPlaybackMs;
        private int bufferForPlaybackAfterRebufferMs;
        private int targetBufferBytes;
        private final boolean prioritizeTimeOverSize;

        public Builder setBufferDurationsMs(int i, int j) {
            minBufferMs = i;
            maxBufferMs = j;
            return this;
        }

        public Builder setPlaybackBufferMs(int i, int j) {
            bufferForPlaybackMs = i;
            bufferForPlaybackAfterRebufferMs = j;
            return this;
        }

        public Builder setTargetBufferBytes(int i) {
            targetBufferBytes = i;
            return this;
        }

        public NeoLoadControl build() {
            // This only warns; the values are passed on unchanged.
            if (minBufferMs > maxBufferMs) {
                MediaLog.warn("NeoLoadControl", "minimum buffer duration " + minBufferMs + " is larger than maximum buffer duration " + maxBufferMs);
            }
            // 4194304 is 4 MiB; this is a warning only.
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
            // -1 means the size is computed from the selected tracks.
            targetBufferBytes = -1;
            prioritizeTimeOverSize = true;
        }
    }

    private final m allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final int targetBufferBytesOverride;
    private final boolean prioritizeTimeOverSizeThresholds;
    private int targetBufferSize;
    private boolean isBuffering;

    @Override
    public void a() {
        reset(false);
    }

    @Override
    public void a(m0[] pRenders, i0 trackGroupArray, SelectedTrack[] trackSelectionArray) {
        // Recomputed on every track selection; -1 derives the size from the renderers that have a
        // selected track.
        targetBufferSize = targetBufferBytesOverride == -1 ? calculateTargetBufferSize(pRenders, trackSelectionArray) : targetBufferBytesOverride;
        allocator.a(targetBufferSize);
    }

    private long scaleByPlaybackSpeed(long durationMs, float speed) {
        if (h.a(speed)) {
            return durationMs;
        } else {
            return (long) (durationMs / speed);
        }
    }

    @Override
    public boolean a(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        // At speeds other than normal the duration is divided: 10,000,000 us at 2.0 becomes
        // 5,000,000.
        long scaledDurationUs = scaleByPlaybackSpeed(bufferedDurationUs, playbackSpeed);
        boolean targetBufferExceeded = allocator.d() >= targetBufferSize;
        long minBufferDurationUs = minBufferUs;
        float absSpeed = Math.abs(playbackSpeed);
        // Above normal speed the minimum comes from r0.a and never exceeds maxBufferUs.
        if (absSpeed > 1.0f) {
            minBufferDurationUs = Math.min(r0.a(minBufferUs, absSpeed), maxBufferUs);
        }
        if (scaledDurationUs < minBufferDurationUs) {
            // Below the minimum, time priority keeps loading even when the byte target is reached.
            isBuffering = prioritizeTimeOverSizeThresholds || !targetBufferExceeded;
        } else if (scaledDurationUs > maxBufferUs || targetBufferExceeded) {
            isBuffering = false;
        }
        return isBuffering;
    }

    @Override
    public boolean a(long bufferedDurationUs, float speed, boolean rebuffering, long remainingTimeUs) {
        long effectiveBufferUs = r0.b(bufferedDurationUs, speed);
        long minBufferUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        // -9223372036854775807L marks an unknown remaining time
        if (remainingTimeUs != -9223372036854775807L) {
            // Caps the required buffer at half the remaining time: with 4 s left, 2.5 s becomes 2
            // s.
            minBufferUs = Math.min(remainingTimeUs / 2L, minBufferUs);
        }
        // A requirement of 0 or less always allows playback, as when remaining time is 0 or 1 us.
        return (minBufferUs <= 0L || effectiveBufferUs >= minBufferUs || (!prioritizeTimeOverSizeThresholds && allocator.d() >= targetBufferSize));
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public com.google.android.exoplayer2.upstream.b c() {
        return allocator;
    }

    @Override
    public void d() {
        reset(true);
    }

    @Override
    public long e() {
        return 0L;
    }

    @Override
    public void f() {
        reset(true);
    }

    public int calculateTargetBufferSize(m0[] renderers, SelectedTrack[] trackSelectionArray) {
        int size = 0;
        for (int i = 0; i < renderers.length; i++) {
            // trackSelectionArray must be at least as long as renderers; null entries add nothing.
            if (trackSelectionArray[i] != null) {
                size += j_2.a(renderers[i].f());
            }
        }
        return size;
    }

    /**
     * The allocator is released only through d() and f(); a() just clears the state.
     */
    private void reset(boolean releaseAllocator) {
        targetBufferSize = 0;
        isBuffering = false;
        if (releaseAllocator) {
            allocator.e();
        }
    }

    public NeoLoadControl(int minBufferDurationMs, int maxBufferDurationMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds) {

        allocator = new m(true, 65536);
        // Multiplying by 1000L promotes to long before the multiplication, so large millisecond
        // values cannot overflow int.
        minBufferUs = minBufferDurationMs * 1000L;
        maxBufferUs = maxBufferDurationMs * 1000L;
        bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        targetBufferBytesOverride = targetBufferBytes;
        this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
    }
}
