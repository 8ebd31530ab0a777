/*
 * Maps a playback time to byte positions using the seek table from FLAC stream info. The time
 * becomes a sample number, a table entry is chosen for it, and the result is that entry alone or
 * that entry paired with the next one. Seeking is always reported as possible, and the duration
 * comes from the stream info.
 */
package unnamed;

public final class IndexSeekMap implements SeekMap
{
    public final long durationUs;
    public final FlacStreamInfo streamInfo;
    
    public IndexSeekMap(final FlacStreamInfo streamInfo, final long durationUs) {
        this.streamInfo = streamInfo;
        this.durationUs = durationUs;
    }
    
    @Override
    public long getDurationUs() {
        return this.streamInfo.getDurationUs();
    }
    
    @Override
    public SeekPoints getSeekPoints(final long n) {
        com.google.android.exoplayer2.util.b.b(this.streamInfo.seekTable);
        final FlacStreamInfo streamInfo = this.streamInfo;
        final FlacStreamInfo.SeekTable k = streamInfo.seekTable;
        final long[] a = k.pointSampleNumbers;
        final long[] b = k.pointOffsets;
        final int b2 = com.google.android.exoplayer2.util.r0.b(a, streamInfo.getSampleNumber(n), true, false);
        long n3;
        // An index of -1 maps to sample 0 at table offset 0.
        if (b2 == -1) {
            n3 = 0L;
        }
        else {
            n3 = a[b2];
        }
        long n4;
        if (b2 != -1) {
            n4 = b[b2];
        }
        else {
            n4 = 0L;
        }
        final SeekPoint seekPoint = this.seekPointAt(n3, n4);
        // Pairs the chosen point with the following table entry unless it matches the requested
        // time exactly or is the last entry. With index -1, the second point is entry 0.
        if (seekPoint.timeUs == n || b2 == a.length - 1) {
            return new SeekPoints(seekPoint);
        }
        final int n5 = b2 + 1;
        return new SeekPoints(seekPoint, this.seekPointAt(a[n5], b[n5]));
    }
    
    public final SeekPoint seekPointAt(final long sampleNumber, final long offset) {
        // Converts a sample number to microseconds; for example, sample 88200 at 44100 Hz gives
        // 2000000. The durationUs field is added to each table offset to form the byte position.
        final long timeUs = sampleNumber * 1000000L / this.streamInfo.sampleRate;
        final long position = this.durationUs + offset;
        return new SeekPoint(timeUs, position);
    }
    
    @Override
    public boolean isSeekable() {
        return true;
    }
}
