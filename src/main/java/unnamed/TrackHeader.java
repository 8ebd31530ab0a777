/*
 * Holds four int values read in order from a buffer, reports a fixed type constant, and tests one
 * flag bit. The calls in parse are positional, so reordering them changes which value lands in
 * which field.
 */
package unnamed;

import com.google.android.exoplayer2.util.f0;

public final class TrackHeader implements TypedChunk {
  public final int trackId;
  public final int flags;
  public final int timescale;
  public final int duration;

  public TrackHeader(int trackId, int flags, int timescale, int duration) {
    this.trackId = trackId;
    this.flags = flags;
    this.timescale = timescale;
    this.duration = duration;
  }

  /**
   * Reads the four header values, skipping the fields in between.
   */
  public static TrackHeader parse(f0 data) {
    int trackId = data.l();
    data.g(8);
    int flags = data.l();
    int timescale = data.l();
    data.g(4);
    int duration = data.l();

    data.g(12);

    return new TrackHeader(trackId, flags, timescale, duration);
  }

  @Override
  public int getType() {
    return 1751742049;
  }

  public boolean isFlagSet() {
    // Only bit 4 (value 16) counts: flags 0x11 give true, 0x01 give false.
    return (flags & 0x10) == 16;
  }
}
