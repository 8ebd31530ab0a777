/*
 * Per-track index for a stream whose chunks are tagged with an integer track code. For each added
 * entry it records a time value and the sync counter at that moment, then uses these pairs to
 * answer seek queries and to reposition currentSample. While reading, setSampleSize and
 * writeSample stream one sample's bytes to output and emit its metadata once all bytes have
 * arrived. Times come from sample counts as duration * count / timescale.
 */
package unnamed;

import java.io.EOFException;
import java.util.Arrays;

public final class SampleTable {
    
    // Two ASCII digits of the track index in the low bytes, combined with the chunk type.
    public static int encodeTrackCode(int trackIdx, int type) {
        // Example: trackIdx 3 gives low byte 48 and second byte 51, i.e. 48 | 51 << 8 = 13104,
        // before type is ORed in; indices above 99 give a non-digit first byte.
        return (trackIdx / 10 + 48) | ((trackIdx % 10 + 48) << 8) | type;
    }
    
    public final int primaryTrackCode;
    public final int secondaryTrackCode;
    public final TrackOutput2 output;
    public final long duration;
    public final int timescale;
    
    public long[] timestamps;
    public int[] syncSampleIndices;
    
    public int syncCount;
    public int sampleCount;
    public int currentSample;
    
    public int sampleSize;
    public int remainingSampleSize;
    
    public SampleTable(int trackIdx, int trackType, long duration, int timescale, TrackOutput2 output) {
        // Only track types 1 and 2 are expected; type 2 also gets a secondary code, and type 1
        // stores -1 there.
        com.google.android.exoplayer2.util.b.a(trackType == 1 || trackType == 2);
        this.duration = duration;
        this.timescale = timescale;
        this.output = output;
        this.primaryTrackCode = encodeTrackCode(trackIdx, trackType == 2 ? 1667497984 : 1651965952);
        this.secondaryTrackCode = trackType == 2 ? encodeTrackCode(trackIdx, 1650720768) : -1;
        this.timestamps = new long[512];
        this.syncSampleIndices = new int[512];
    }
    
    public final long sampleCountToTime(int sampleCount) {
        // Multiplies before dividing to keep precision: duration 1000000 and timescale 25 give
        // 40000 for one sample and 120000 for three. getSeekPoints divides by the one-sample
        // value, so duration / timescale must be at least 1.
        return this.duration * sampleCount / this.timescale;
    }

    public void incrementCurrentSample() {
        currentSample++;
    }
    
    public void addSample(long sampleTime) {
        // Both arrays always have the same length, so checking one suffices; growth is by half,
        // e.g. 512 to 768.
        if (this.sampleCount == this.syncSampleIndices.length) {
            this.timestamps = Arrays.copyOf(this.timestamps, this.timestamps.length * 3 / 2);
            this.syncSampleIndices = Arrays.copyOf(this.syncSampleIndices, this.syncSampleIndices.length * 3 / 2);
        }
        this.timestamps[this.sampleCount] = sampleTime;
        this.syncSampleIndices[this.sampleCount] = syncCount;
        this.sampleCount++;
    }

    public boolean writeSample(DataReader reader) throws EOFException {
        // Requires setSampleSize first; a sample may arrive over several calls, each returning
        // false until the amounts returned by sampleData add up to the size.
        remainingSampleSize -= output.sampleData(reader, remainingSampleSize, false);

        if (remainingSampleSize == 0) {
            // A zero-size sample emits no metadata but still advances currentSample.
            if (sampleSize > 0) {
                output.sampleMetadata(
                        getCurrentTimeUs(),
                        isSyncSample() ? 1 : 0,
                        sampleSize,
                        0,
                        null);
            }
            incrementCurrentSample();
            return true;
        }
        return false;
    }

    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        long sampleDurationUs = getSampleDurationUs();
        // Example: at 40000 per sample, timeUs 100000 maps to sample 2, since integer division
        // rounds down.
        int desiredSampleIndex = (int) (timeUs / sampleDurationUs);
        int syncSampleIndex = com.google.android.exoplayer2.util.r0.a(syncSampleIndices, desiredSampleIndex, true, true);
        // An exact hit gives a single seek point; otherwise the found entry is returned along with
        // the next one, when a next one exists.
        if (syncSampleIndices[syncSampleIndex] == desiredSampleIndex) {
            return new SeekMap.SeekPoints(getSeekPoint(syncSampleIndex));
        }
        SeekPoint firstSeekPoint = getSeekPoint(syncSampleIndex);
        if ((syncSampleIndex + 1) < timestamps.length) {
            SeekPoint secondSeekPoint = getSeekPoint(syncSampleIndex + 1);
            return new SeekMap.SeekPoints(firstSeekPoint, secondSeekPoint);
        } else {
            return new SeekMap.SeekPoints(firstSeekPoint);
        }
    }

    public final SeekPoint getSeekPoint(int syncSampleIndex) {
        return new SeekPoint(syncSampleIndices[syncSampleIndex] * getSampleDurationUs(), this.timestamps[syncSampleIndex]);
    }
    
    public void trimToSize() {
        this.timestamps = Arrays.copyOf(this.timestamps, this.sampleCount);
        this.syncSampleIndices = Arrays.copyOf(this.syncSampleIndices, this.sampleCount);
    }
    
    public long getCurrentTimeUs() {
        return sampleCountToTime(currentSample);
    }

    public void seekTo(long timeUs) {
        if (sampleCount == 0) {
            currentSample = 0;
        } else {
            // The index returned by r0.b addresses both parallel arrays, so currentSample becomes
            // the counter stored with the chosen timestamp.
            int rawIndex = com.google.android.exoplayer2.util.r0.b(timestamps, timeUs, true, true);
            currentSample = syncSampleIndices[rawIndex];
        }
    }
    
    public boolean isTrackCode(int trackCode) {
        return trackCode == primaryTrackCode || trackCode == secondaryTrackCode;
    }

    public long getSampleDurationUs() {
        return sampleCountToTime(1);
    }

    public void setSampleSize(int size) {
        this.sampleSize = size;
        remainingSampleSize = size;
    }

    public void incrementSyncCount() {
        syncCount++;
    }
    
    public boolean isSyncSample() {
        // binarySearch needs ascending input; stored counters never decrease because syncCount
        // only increments, but the zero-filled tail left before trimToSize breaks that order.
        return Arrays.binarySearch(syncSampleIndices, currentSample) >= 0;
    }


}
