package unnamed;

import com.google.android.exoplayer2.util.f0;

import java.io.EOFException;
import java.io.InterruptedIOException;

/**
 * Matroska/WebM EBML reader.
 */
public final class EbmlReader {

  /** The EBML element ID that starts a well formed header. */
  private static final int ID_EBML = 0x1A45DFA3;

  /** Scratch buffer for the bytes being peeked. */
  public final f0 scratch;

  /** Absolute position of the reader (number of bytes read). */
  public int position;

  public EbmlReader() {
    scratch = new f0(8);
  }

  /**
   * Tries to find a WebM EBML structure near the start of the provided input.
   *
   * @param input The input to search.
   * @return Whether a WebM EBML structure was found.
   * @throws EOFException If input ends before the header can be read.
   * @throws InterruptedIOException If the thread is interrupted during IO.
   */
  public boolean findSegment(DataReader input)
      throws EOFException, InterruptedIOException {
    // Look for the EBML element ID within the first bytes, then walk the children of its header.
    long fileSize = input.getLength();
    // The search covers at most the first 1024 bytes, or the whole input when its known length is
    // smaller.
    int bytesToSearch = (int) (fileSize == -1L || fileSize > 1024 ? 1024 : fileSize);
    input.peekFully(scratch.c(), 0, 4);
    long tag = scratch.x();
    position = 4;
    while (tag != ID_EBML) {
      if (++position == bytesToSearch) {
        return false;
      }
      input.peekFully(scratch.c(), 0, 1);
      // Slides the 4-byte window on by one byte; the mask clears the low byte before the new byte
      // is added.
      tag = ((tag << 8) & 0xFFFFFFFFFFFFFF00L) | (scratch.c()[0] & 0xFF);
    }

    long headerSize = readVarInt(input);
    long headerStart = position;
    // Long.MIN_VALUE marks an invalid length byte. A header reaching the end of a known-length
    // input is rejected.
    if (headerSize == Long.MIN_VALUE || (fileSize != -1L &&
        (headerStart + headerSize >= fileSize))) {
      return false;
    }

    // Skip each child element: its ID, its size, then its payload.
    while (position < headerStart + headerSize) {
      // The child ID is read only to check that it is valid.
      if (readVarInt(input) == Long.MIN_VALUE) {
        return false;
      }
      long readVarInt = readVarInt(input);
      if (readVarInt < 0 || readVarInt > Integer.MAX_VALUE) {
        return false;
      }
      if (readVarInt != 0) {
        int delta = (int) readVarInt;
        input.advancePeekPosition(delta);
        position += delta;
      }
    }
    // A child whose payload runs past the header end makes the structure invalid.
    return position == headerStart + headerSize;
  }

  /**
   * Reads a variable-length integer and advances position by its byte count. Returns
   * Long.MIN_VALUE when the first byte is zero. Example: 0x42 0x86 has one extra byte and gives
   * 0x0286 = 646.
   */
  public final long readVarInt(DataReader input) throws EOFException, InterruptedIOException {
    input.peekFully(scratch.c(), 0, 1);
    int firstByte = scratch.c()[0] & 0xFF;
    if (firstByte == 0) {
      return Long.MIN_VALUE;
    }
    // The position of the leading set bit gives the number of extra bytes.
    int mask = 0x80;
    int extraBytes = 0;
    while ((firstByte & mask) == 0) {
      mask >>= 1;
      extraBytes++;
    }
    // Clears the marker bit; the remaining bits of the first byte are the value's high part.
    int varint = firstByte & ~mask;
    input.peekFully(scratch.c(), 1, extraBytes);
    for (int i = 0; i < extraBytes; i++) {
      varint = (scratch.c()[i + 1] & 0xFF) + (varint << 8);
    }
    position += extraBytes + 1;
    return varint;
  }

}
