/*
 * Forwards bytes to a Buffer2 while counting down the bytes still expected from the total given at
 * construction and counting up the bytes written. For example, a total of 10 followed by a 4-byte
 * write leaves size() at 6 and capacity() at 4; release does nothing.
 */
package unnamed;

public class ByteBufferWriter implements ByteSink {

    public final Buffer2 output;
    public int remaining;
    public int written;

    public ByteBufferWriter(Buffer2 buffer, int total) {
        this.output = buffer;
        this.remaining = total;
    }

    public Buffer2 getOutput() {
        return this.output;
    }

    @Override
    public void writeByte(byte value) {
        this.output.writeByte(value);
        this.remaining--;
        this.written++;
    }

    @Override
    public void write(byte[] data, int offset, int size) {
        this.output.write(data, offset, size);
        this.remaining -= size;
        this.written += size;
    }

    @Override
    public int size() {
        return this.remaining;
    }

    @Override
    public int capacity() {
        return this.written;
    }

    @Override
    public void release() {

    }
}
