package unnamed;

import com.google.android.exoplayer2.ParserException;

/**
 * Per-track reader. onFormat may reject a format with ParserException; queueSample takes the time
 * in microseconds.
 */
public interface PayloadStreamReader {

  /**
   * @param format The data to consume.
   * @throws ParserException If the data cannot be parsed as expected.
   */
  void onFormat(com.google.android.exoplayer2.util.f0 format) throws ParserException;

  void readData(StreamInput input, StreamSettings.Options options);

  int getTrackState();

  void disable();

  void release();

  int getTrackType();

  void queueSample(long timeUs, int sampleFlags);
}
