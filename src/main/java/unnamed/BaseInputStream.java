/*
 * Reads a big-endian 32-bit int from four unsigned bytes after a bounds check, and supplies fixed
 * behavior for mark, reset, flush and close.
 */
package unnamed;

public abstract class BaseInputStream implements DataInput2 {
  public final int readInt() {
    ensureAvailable(4);
    // The four bytes fill bits 31-24, 23-16, 15-8 and 7-0 in turn. For example, bytes 0x01 0x02
    // 0x03 0x04 give 0x01020304, and a first byte of 0xFF gives a negative result.
    return (int) (readUnsignedByte() << 24
        | readUnsignedByte() << 16
        | readUnsignedByte() << 8
        | readUnsignedByte());
  }

  public final void ensureAvailable(int size) {
    if (readableBytes() < size) {
      throw new IndexOutOfBoundsException();
    }
  }

  //
  // no supports
  //

  @Override
  public boolean markSupported() {
    // no supports
    return false;
  }

  @Override
  public void reset() {
    // no supports
    throw new UnsupportedOperationException();
  }

  @Override
  public void flush() {
    // no supports
  }

  @Override
  public void close() {
    // no supports
  }
}
