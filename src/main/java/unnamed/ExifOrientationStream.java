/*
 * Wraps a stream so readers see its first two bytes, then the EXIF_HEADER bytes, then the
 * orientation byte, then the rest of the source. The position field counts every byte handed out,
 * inserted ones included, and decides which of those regions each read draws from; mark and reset
 * are refused.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} class that allows inserting fake EXIF headers.
 */
public final class ExifOrientationStream extends FilterInputStream {

  public static final byte[] EXIF_HEADER = new byte[] {
      (byte) 0xFF, (byte) 0xE1, 0x00, 0x1C, 0x45, 0x78, 0x69,
      0x66, 0x00, 0x00, 0x4D, 0x4D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x01, 0x01,
      0x12, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00
  };

  public static final int HEADER_LENGTH = EXIF_HEADER.length;
  private static final int SEGMENT_START_POS = 2;
  /**
   * Position of the orientation byte: the header fills positions 2 to SEGMENT_LENGTH - 1.
   */
  public static final int SEGMENT_LENGTH = HEADER_LENGTH + SEGMENT_START_POS;

  public final byte orientation;
  public int position;

  /**
   * Create a new {@link InputStream} that will insert a fake EXIF header containing the given
   * orientation after the first two bytes.
   *
   * @param orientation The fake orientation to add in the range [-1,8].
   */
  public ExifOrientationStream(InputStream in, int orientation) {
    super(in);

    // Checked before the value is narrowed to a byte.
    if (orientation < -1 || orientation > 8) {
      throw new IllegalArgumentException("Cannot add invalid orientation: " + orientation);
    }
    this.orientation = (byte) orientation;
  }

  @Override
  public int read() throws IOException {
    final int result;
    if (position < SEGMENT_START_POS || position > SEGMENT_LENGTH) {
      result = super.read();
    } else if (position == SEGMENT_LENGTH) {
      result = orientation;
    } else {
      result = EXIF_HEADER[position - SEGMENT_START_POS] & 0xFF;
    }
    // Position advances only when a byte was produced, never at end of stream.
    if (result != -1) {
      position++;
    }
    return result;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    final int numRead;
    if (position > SEGMENT_LENGTH) {
      numRead = super.read(buffer, offset, length);
    } else if (position == SEGMENT_LENGTH) {
      buffer[offset] = orientation;
      numRead = 1;
    } else if (position < SEGMENT_START_POS) {
      // Reads only up to position 2, so the next call starts exactly at the header.
      numRead = super.read(buffer, offset, SEGMENT_START_POS - position);
    } else {
      // Copies no further than the header's end, e.g. at position 2 with length 100 exactly
      // HEADER_LENGTH bytes are copied.
      int copyLen = Math.min(SEGMENT_LENGTH - position, length);
      System.arraycopy(EXIF_HEADER, position - SEGMENT_START_POS, buffer, offset, copyLen);
      numRead = copyLen;
    }
    if (numRead > 0) {
      position += numRead;
    }
    return numRead;
  }

  @Override
  public long skip(long byteCount) throws IOException {
    long numSkipped = super.skip(byteCount);
    if (numSkipped > 0) {
      // Skipped source bytes count toward position as well.
      position += numSkipped;
    }
    return numSkipped;
  }

  @Override
  public void mark(int readlimit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public void reset() {
    throw new UnsupportedOperationException();
  }
}
