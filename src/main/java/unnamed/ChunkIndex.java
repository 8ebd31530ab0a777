package unnamed;

import java.util.Arrays;

import com.google.android.exoplayer2.util.Util;

/**
 * A {@link SeekMap} implementation where seek points are indexed by chunk.
 */
public final class ChunkIndex implements SeekMap {

  /**
   * The number of chunks.
   */
  public final int chunkCount;

  /**
   * The size of each chunk, in bytes.
   */
  public final int[] sizes;

  /**
   * The offset of each chunk, in bytes.
   */
  public final long[] offsets;

  /**
   * The duration of each chunk, in microseconds.
   */
  public final long[] durationsUs;

  /**
   * The start time of each chunk, in microseconds.
   */
  public final long[] timesUs;

  public final long durationUs;

  /**
   * Needs timesUs in ascending order. Returns the last chunk starting at or before timeUs; earlier
   * times give 0.
   */
  public int getChunkIndex(long timeUs) {
    return Util.binarySearchFloor(timesUs, timeUs, true, true);
  }

  /**
   * @param sizes         The size of each chunk, in bytes.
   * @param offsets       The offset of each chunk in the container, in bytes.
   * @param durationsUs   The microsecond durations of each chunk.
   * @param timesUs The time of each chunk, in microseconds.
   */
  public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
    this.sizes = sizes;
    this.offsets = offsets;
    this.durationsUs = durationsUs;
    this.timesUs = timesUs;
    // All four arrays must have the same length; only sizes sets the count.
    chunkCount = sizes.length;
    if (chunkCount > 0) {
      int lastIndex = chunkCount - 1;
      // Start of the last chunk plus its duration: times {0, 2000000} and durations {2000000,
      // 1500000} give 3500000.
      durationUs = timesUs[lastIndex] + durationsUs[lastIndex];
    } else {
      durationUs = 0;
    }
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    int chunkIndex = getChunkIndex(timeUs);
    SeekPoint firstSeekPoint = new SeekPoint(timesUs[chunkIndex], offsets[chunkIndex]);
    // One point when the time is at or before the chunk start, or in the last chunk. Otherwise
    // this chunk and the next bracket it.
    if (firstSeekPoint.timeUs >= timeUs || chunkIndex == chunkCount - 1) {
      return new SeekPoints(firstSeekPoint);
    } else {
      SeekPoint secondSeekPoint = new SeekPoint(timesUs[chunkIndex + 1], offsets[chunkIndex + 1]);
      return new SeekPoints(firstSeekPoint, secondSeekPoint);
    }
  }


  @Override
  public long getDurationUs() {
    return durationUs;
  }

  @Override
  public String toString() {
    return "ChunkIndex(length=" + chunkCount
            + ", sizes=" + Arrays.toString(sizes)
            + ", offsets=" + Arrays.toString(offsets)
            + ", timeUs=" + Arrays.toString(timesUs)
            + ", durationsUs=" + Arrays.toString(durationsUs) + ")";
  }

}
