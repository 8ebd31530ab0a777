package unnamed;

import com.google.android.exoplayer2.ParserException;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class OggPageHeader {

  public long pageChecksum;
  public int headerSize;
  public int pageSegmentCount;
  public final int[] laceValues;
  public int payloadSize;
  public int headerType;
  public int revision;

  public long granulePosition;
  public long streamSerialNumber;
  public long pageSequenceNumber;

  public final com.google.android.exoplayer2.util.f0 scratch;

  public OggPageHeader() {
    // 255 is the most segments an 8-bit count allows, and it also covers the 27-byte fixed header,
    // so neither buffer ever needs resizing.
    laceValues = new int[255];
    scratch = new com.google.android.exoplayer2.util.f0(255);
  }

  /** Resets all header values to zero. */
  public void reset() {
    revision = 0;
    headerType = 0;
    granulePosition = 0;
    streamSerialNumber = 0;
    pageSequenceNumber = 0;
    pageChecksum = 0;
    pageSegmentCount = 0;
    headerSize = 0;
    payloadSize = 0;
  }
  /**
   * Skips to the next Ogg page header, scanning to the end of the input.
   *
   * @param input The {@link DataReader} to peek from or read.
   * @return Whether a page header was found.
   */
  public boolean skipToNextPage(DataReader input) throws EOFException, InterruptedIOException {
    // A stop offset of -1 means scan to the end of the input.
    return skipToNextPageUntil(input, /* stopOffset= */ -1L);
  }

  /**
   * Skips to the next Ogg page header. If none is found before {@code stopOffset}, skips up to
   * {@code stopOffset} (or the end of the input) and returns {@code false}.
   *
   * @param input The {@link DataReader} to peek from or read.
   * @param stopOffset The stream offset in bytes which should not be crossed while scanning. Set to
   *     -1 to scan to end of input.
   * @return Whether a page header was found.
   */
  public boolean skipToNextPageUntil(DataReader input, long stopOffset)
      throws EOFException, InterruptedIOException {
    // Requires that no bytes have been peeked ahead of the read position on entry.
    com.google.android.exoplayer2.util.b.a(input.getPeekPosition() == input.getPosition());
    scratch.d(4);
    // Four bytes must fit before stopOffset. With stopOffset 100, peeking stops once the peek
    // position reaches 96.
    while ((stopOffset == -1L || input.getPeekPosition() + 4L < stopOffset)
        && ReaderUtil.peekFully(input, scratch.c(), 0, 4, true)) {
      scratch.f(0);
      // 0x4F676753 is the "OggS" capture pattern
      if (scratch.x() == 1332176723L) {
        input.resetPeekPosition();
        return true;
      }
      // No match, so advance by one byte and test the next four.
      input.skipFully(1);
    }
    // No header was found, so the rest up to stopOffset or the end of input is consumed.
    while ((stopOffset == -1L || input.getPeekPosition() < stopOffset)
        && input.skip(1) != -1) {
      // Do nothing.
    }
    return false;
  }

  /**
   * Populates the header from data peeked from the input {@link DataReader}.
   *
   * @param input The {@link DataReader} from which to read the header.
   * @param quiet If {@code true}, no exception is thrown for an unsupported revision and the
   *     method returns {@code false} instead.
   * @return Whether the header was populated successfully.
   * @throws ParserException If the bit stream revision is unsupported and {@code quiet} is
   *     {@code false}.
   */
  public boolean populate(DataReader input, boolean quiet)
      throws ParserException, EOFException, InterruptedIOException {
    // Must come first: payloadSize is accumulated below and would otherwise include the previous
    // page.
    reset();

    scratch.d(27);
    // The fixed part of a page header is 27 bytes and starts with the capture pattern. quiet is
    // passed on as the end-of-input flag.
    if (!ReaderUtil.peekFully(input, scratch.c(), 0, 27, quiet)
        || scratch.x() != 1332176723L) {
      return false;
    }
    revision = scratch.v();
    if (revision != 0) {
      if (quiet) {
        return false;
      }
      throw ParserException.createForUnsupportedContainerFeature("unsupported bit stream revision");
    }

    headerType = scratch.v();
    granulePosition = scratch.m();
    streamSerialNumber = scratch.o();
    pageSequenceNumber = scratch.o();
    pageChecksum = scratch.o();
    pageSegmentCount = scratch.v();
    // For example, 3 segments give a 30-byte header.
    headerSize = 27 + pageSegmentCount;

    scratch.d(pageSegmentCount);
    if (!ReaderUtil.peekFully(
        input, scratch.c(), 0, pageSegmentCount, quiet)) {
      return false;
    }

    for (int i = 0; i < pageSegmentCount; i++) {
      laceValues[i] = scratch.v();
      // For example, lace values 255, 255 and 10 give a payload of 520 bytes.
      payloadSize += laceValues[i];
    }
    return true;
  }
}
