/*
 * Maps between time and byte position in an audio stream from a Xing header. create reads the
 * flags, the frame count and an optional size with a 100-entry table, and the instance answers
 * seek queries from those values. Table entries lie on a 0–256 scale of xingDataSize, and entry i
 * belongs to i percent of the stored duration. Without the table the seeker is not seekable, and
 * every seek lands at dataStart plus frameSize.
 */
package unnamed;

public final class XingSeeker implements Seeker {

    /**
     * -1 when no byte size was read; otherwise dataStart plus xingDataSize.
     */
    public final long dataEnd;
    /**
     * Holds the value passed as durationUs to the constructor; getTimeUsForIndex and getDataSize
     * use it.
     */
    public final long dataSize;
    public final long dataStart;
    public final int frameSize;
    /**
     * Null when the header has no table; isSeekable depends only on this.
     */
    public final long[] seekTable;
    /**
     * Byte count from the header, or -1 without a table.
     */
    public final long xingDataSize;

    public static XingSeeker create(long inputLength, long dataStart, com.google.android.exoplayer2.audio.r.a_2 mpegAudioHeader, com.google.android.exoplayer2.util.f0 xingFrame) {
        int sampleRate = mpegAudioHeader.d;
        int xingFrameSampleCount = mpegAudioHeader.g;
        int flags = xingFrame.i();
        // A header with bit 0 of the flags clear gives no seeker at all.
        if ((flags & 1) != 1) {
            return null;
        }
        int frameCount = xingFrame.z();
        // Zero frames gives no seeker, so no zero duration is ever stored.
        if (frameCount == 0) {
            return null;
        }
        // The sample count is widened to long before multiplying, so the product cannot overflow
        // int.
        long durationUs = com.google.android.exoplayer2.util.r0.c(frameCount, ((long) xingFrameSampleCount) * 1000000, sampleRate);
        // Unless bits 1 and 2 are both set, no size or table is read and the seeker is built
        // unseekable.
        if ((flags & 6) != 6) {
            return new XingSeeker(dataStart, mpegAudioHeader.c, durationUs);
        }
        long dataSize = xingFrame.x();
        long[] seekTable = new long[100];
        // Reads the 100 entries in order, one per percent of duration.
        for (int i = 0; i < 100; i++) {
            seekTable[i] = xingFrame.v();
        }
        // A mismatch with the input length is only logged; the seeker is still built with the
        // header's size.
        if (inputLength != -1 && inputLength != dataStart + dataSize) {
            com.google.android.exoplayer2.util.w.d("XingSeeker", "XING data size mismatch: " + inputLength + ", " + (dataStart + dataSize));
        }
        return new XingSeeker(dataStart, mpegAudioHeader.c, durationUs, dataSize, seekTable);
    }

    /**
     * Passes -1 as the size and a null table, so isSeekable is false and dataEnd is -1.
     */
    public XingSeeker(long j, int i, long j2) {
        this(j, i, j2, -1L, null);
    }

    public XingSeeker(long dataStart, int frameSize, long durationUs, long dataSize, long[] seekTable) {
        this.dataStart = dataStart;
        this.frameSize = frameSize;
        this.dataSize = durationUs;
        this.seekTable = seekTable;
        this.xingDataSize = dataSize;
        this.dataEnd = dataSize != -1 ? dataStart + dataSize : -1L;
    }

    @Override
    public boolean isSeekable() {
        return this.seekTable != null;
    }

    @Override
    public long getPosition(long timeUs) {
        // dataStart is subtracted first; anything within frameSize bytes of it, or any query on an
        // unseekable seeker, gives 0.
        long relativePosition = timeUs - this.dataStart;
        if (!isSeekable() || relativePosition <= this.frameSize) {
            return 0;
        }
        long[] seekTable = (long[]) com.google.android.exoplayer2.util.b.b(this.seekTable);
        // Scales the relative position to the 0–256 table range; e.g. 128,000 out of an
        // xingDataSize of 1,024,000 gives 32.0.
        final double scaledPosition = (relativePosition * ((double) 256.0f)) / ((double) this.xingDataSize);
        int prevIndex = com.google.android.exoplayer2.util.r0.b(seekTable, (long) scaledPosition, true, true);
        long prevTimeUs = getTimeUsForIndex(prevIndex);
        long prevByteOffset = seekTable[prevIndex];
        int nextIndex = prevIndex + 1;
        long nextTimeUs = getTimeUsForIndex(nextIndex);
        // After the last entry the upper offset is 256, the end of the scale, and
        // getTimeUsForIndex(100) gives the full stored duration.
        long nextByteOffset = prevIndex == 99 ? 256 : seekTable[nextIndex];
        double scaledPosition2 = scaledPosition;
        // Fraction of the way between the two entries' offsets; equal offsets give 0 instead of a
        // division by zero. E.g. 32.0 between offsets 30 and 34 gives 0.5, so the result lies
        // midway between the two entries' times.
        double interpolatedByteOffset = prevByteOffset == nextByteOffset ? 0.0d : (scaledPosition2 - ((double) prevByteOffset)) / ((double) (nextByteOffset - prevByteOffset));
        return ((long) Math.round(interpolatedByteOffset * ((double) (nextTimeUs - prevTimeUs)))) + prevTimeUs;
    }

    /**
     * Integer arithmetic; e.g. a stored 10,000,000 at index 25 gives 2,500,000.
     */
    public final long getTimeUsForIndex(int index) {
        return (this.dataSize * ((long) index)) / ((long) 100);
    }

    @Override
    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        if (!isSeekable()) {
            // Without a table every time maps to time 0 at the first byte after one frame.
            return new SeekMap.SeekPoints(new SeekPoint(0L, this.dataStart + this.frameSize));
        }
        long timeUs2 = com.google.android.exoplayer2.util.r0.b(timeUs, 0L, this.dataSize);
        // Percent of the stored duration; e.g. 1,250,000 of 10,000,000 gives 12.5.
        double percent = (((double) timeUs2) * 100.0d) / ((double) this.dataSize);
        double offset = 0.0d;
        // 0 percent or less uses offset 0, and 100 or more uses 256, the end of the scale.
        if (!(percent <= 0.0d)) {
            if (percent >= 100.0d) {
                offset = 256.0d;
            } else {
                int prevIndex = (int) percent;
                long[] seekTable = (long[]) com.google.android.exoplayer2.util.b.b(this.seekTable);
                double prevPercent = seekTable[prevIndex];
                // Interpolates between this entry and the next, with 256 after index 99. E.g. 12.5
                // percent with entries 30 and 34 gives 30 + 0.5 × 4 = 32.
                double nextPercent = prevIndex == 99 ? 256.0d : seekTable[prevIndex + 1];
                offset = prevPercent + ((percent - ((double) prevIndex)) * (nextPercent - prevPercent));
            }
        }
        // The offset is turned back into bytes; e.g. 32/256 of 1,024,000 gives 128,000. That
        // value, frameSize and xingDataSize - 1 are passed to r0.b, and the result is added to
        // dataStart.
        long seekPosition = com.google.android.exoplayer2.util.r0.b(Math.round((offset / 256.0d) * ((double) this.xingDataSize)), (long) this.frameSize, this.xingDataSize - 1);
        return new SeekMap.SeekPoints(new SeekPoint(timeUs2, this.dataStart + seekPosition));
    }

    @Override
    public long getDataEndPosition() {
        return this.dataEnd;
    }

    @Override
    public long getDataSize() {
        return this.dataSize;
    }
}
