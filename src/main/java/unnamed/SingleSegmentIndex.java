/*
 * Segment index for a single segment spanning the whole period: every lookup returns the same
 * segment, number 0 and start time 0, counts are always one, and any segment's duration is the
 * full period duration. It reports itself as explicit and returns a fixed constant as the next
 * availability time, whatever the inputs.
 */
package unnamed;

/**
 * An {@link SegmentIndex} that defines a single segment.
 */
public final class SingleSegmentIndex implements SegmentIndex {

  public final SegmentUrl segment;

  /**
   * @param segment The segment defined by the index.
   */
  public SingleSegmentIndex(SegmentUrl segment) {
    this.segment = segment;
  }

  @Override
  public SegmentUrl getSegmentUrl(long segmentNum) {
    return segment;
  }

  @Override
  public long getSegmentNum(long timeUs, long periodDurationUs) {
    return 0;
  }

  @Override
  public long getFirstSegmentNum() {
    return 0;
  }

  @Override
  public long getLastSegmentNum(long timeUs, long periodDurationUs) {
    return 0;
  }

  @Override
  public boolean isExplicit() {
    return true;
  }

  @Override
  public long getDurationUs(long segmentNum, long periodDurationUs) {
    return periodDurationUs;
  }

  @Override
  public long getTimeUs(long segmentNum) {
    return 0;
  }

  @Override
  public long getSegmentCount(long periodDurationUs) {
    return 1;
  }

  @Override
  public long getAvailableSegmentCount(long periodDurationUs, long nowUs) {
    return 1;
  }

  @Override
  public long getNextSegmentAvailableTimeUs(long periodDurationUs, long nowUs) {
    return -9223372036854775807L;
  }

}
