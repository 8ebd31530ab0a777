/*
 * Defines a byte destination that reports capacity and size, takes bulk and single-byte writes,
 * and can be released.
 */
package unnamed;

public interface ByteSink {
    int capacity();

    int size();

    void write(byte[] data, int offset, int length);

    void writeByte(byte value);

    void release();
}
