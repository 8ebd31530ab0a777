package unnamed;

import java.util.List;

/**
 * An index of media segments.
 */
public interface SegmentIndex {

  /**
   * The number of segments in the index.
   */
  int getSegmentCount();

  /**
   * Retrieves the index of the segment containing the specified time.
   *
   * @param timeUs The time in microseconds.
   * @return The index of the segment.
   */
  int getSegmentIndex(long timeUs);

  /**
   * Gets the start time of the segment with the given index.
   *
   * @param segmentIndex The index of the segment.
   * @return The start time of the segment in microseconds.
   */
  long getTimeUs(int segmentIndex);

  /**
   * Gets the segments for the given time.
   *
   * @param timeUs The time in microseconds.
   * @return A list of segments.
   */
  List getSeekSegments(long timeUs);

}
