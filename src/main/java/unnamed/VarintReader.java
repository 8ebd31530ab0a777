/*
 * Reads one variable-length integer whose byte count, 1 to 8, is set by the highest set bit of its
 * first byte. read takes that byte, derives the length with findVarintLength, reads the remaining
 * bytes, and readVarint joins them big-endian.
 */
package unnamed;

/** Incrementally reads variable-length integers. */
public final class VarintReader {

  public static final long[] VARINT_MASKS =
      new long[] {0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

  public final byte[] buffer = new byte[8];

  public int state;
  public int varintLength;

  public int getVarintLength() {
    return varintLength;
  }

  public long read(DataReader input, boolean denyEndOfInput, boolean readSigned, int maxLength) {
    if (state == 0) {
      if (!input.readBytes(buffer, 0, 1, denyEndOfInput)) {
        return -1;
      }
      varintLength = findVarintLength(buffer[0] & 0xFF);
      if (varintLength == -1) {
        throw new IllegalStateException("No valid varint length mask found");
      }
      state = 1;
    }

    // Returns -2 after the first byte has already been consumed, and resets state so the next call
    // starts at a new first byte.
    if (varintLength > maxLength) {
      state = 0;
      return -2;
    }

    if (varintLength != 1) {
      input.readFully(buffer, 1, varintLength - 1);
    }
    state = 0;

    return readVarint(buffer, varintLength, readSigned);
  }

  public void reset() {
    state = 0;
    varintLength = 0;
  }

  public static int findVarintLength(int firstVarintByte) {
    for (int i = 0; i < VARINT_MASKS.length; i++) {
      if ((firstVarintByte & VARINT_MASKS[i]) != 0) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Example: for bytes 0x41 0x02 the length is 2; with masking, 0x41 becomes 0x01, and
   * (0x01<<8)|0x02 = 258. Without masking the result is 0x4102.
   */
  public static long readVarint(byte[] varintBytes, int varintLength, boolean readSigned) {
    long value = varintBytes[0] & 0xFF;
    if (readSigned) {
      // Mask out marker bit
      value &= ~(VARINT_MASKS[varintLength - 1]);
    }

    for (int i = 1; i < varintLength; i++) {
      value <<= 8;
      value |= varintBytes[i] & 0xFF;
    }

    return value;
  }

}
