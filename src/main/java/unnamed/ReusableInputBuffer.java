/*
 * Reuses one byte array, read through a ByteArrayInputStream and a DataInputStream. copyFrom
 * writes input at the start of the array, and rewind resets the stream so reading starts again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ReusableInputBuffer {
    public byte[] bytes;
    public ByteArrayInputStream byteStream;
    public DataInputStream dataStream;

    public ReusableInputBuffer() {
        allocate(64);
    }

    /**
     * Replaces all three objects, so a DataInputStream got earlier keeps reading the old array.
     */
    public final void allocate(int size) {
        this.bytes = new byte[size];
        this.byteStream = new ByteArrayInputStream(this.bytes);
        this.dataStream = new DataInputStream(this.byteStream);
    }

    public DataInputStream getDataStream() {
        return this.dataStream;
    }

    /**
     * Grows to twice the input length when the array is too small; e.g. 100 bytes into 64 gives a
     * 200-byte array. Bytes past the input keep earlier content, and the stream can read them.
     */
    public void copyFrom(byte[] input) {
        if (this.bytes.length < input.length) {
            allocate(input.length * 2);
        }
        System.arraycopy(input, 0, this.bytes, 0, input.length);
    }

    /**
     * Returns to the stream's mark, which is position 0 unless mark was called.
     */
    public void rewind() {
        this.byteStream.reset();
    }
}
