/*
 * Adapts FixedRateSeekMap to StreamSeeker: two header values go to the superclass, positions map
 * through mapPosition, and the duration is reported as -1.
 */
package unnamed;

public final class FixedRateSeeker extends FixedRateSeekMap implements StreamSeeker {
    public FixedRateSeeker(long length, long offset, com.google.android.exoplayer2.audio.r.a_2 header, boolean allowSeeks) {
        super(length, offset, header.f, header.c, allowSeeks);
    }

    @Override
    public long getPosition(long value) {
        return mapPosition(value);
    }

    @Override
    public long getDurationUs() {
        return -1L;
    }
}
