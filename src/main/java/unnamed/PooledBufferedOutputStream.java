/*
 * Buffered OutputStream whose buffer, 65536 bytes by default, is borrowed from a BufferPool. Bytes
 * gather in buffer, with count tracking how many are filled, and go to out when the buffer fills
 * or on flush; close flushes, closes out even if flushing fails, and returns the buffer to the
 * pool only if both succeed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PooledBufferedOutputStream extends OutputStream {

  public final OutputStream out;

  public byte[] buffer;

  public BufferPool pool;

  public int count;

  public PooledBufferedOutputStream(OutputStream out, BufferPool pool) {
    this(out, pool, 65536);
  }

  public PooledBufferedOutputStream(OutputStream out, BufferPool pool, int size) {
    this.out = out;
    this.pool = pool;
    buffer = pool.obtain(size, byte[].class);
  }

  @Override
  public void write(int c) throws IOException {
    buffer[count++] = (byte) c;
    flushIfFull();
  }

  @Override
  public void write(byte b[]) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte b[], int off, int len) throws IOException {
    int written = 0;
    do {
      int toWrite = len - written;
      int srcIndex = off + written;
      // With the buffer empty, a chunk at least the buffer size goes straight to out without
      // copying; e.g. a 70000-byte write into an empty 65536 buffer.
      if (count == 0 && toWrite >= buffer.length) {
        out.write(b, srcIndex, toWrite);
        return;
      }
      int spaceLeftInBuffer = buffer.length - count;
      // Example: 100 bytes into a 65536 buffer holding 65500 copies 36, flushes the full buffer,
      // then loops to copy the remaining 64.
      int lengthToCopy = Math.min(toWrite, spaceLeftInBuffer);
      System.arraycopy(b, srcIndex, buffer, count, lengthToCopy);
      count += lengthToCopy;
      written += lengthToCopy;
      flushIfFull();
    } while (written < len);
  }

  public final void flushBuffer() throws IOException {
    if (count > 0) {
      out.write(buffer, 0, count);
      count = 0;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      flush();
    } finally {
      out.close();
    }
    release();
  }

  @Override
  public void flush() throws IOException {
    flushBuffer();
    out.flush();
  }

  public final void flushIfFull() throws IOException {
    if (count == buffer.length) {
      flushBuffer();
    }
  }

  public final void release() {
    if (buffer != null) {
      pool.put(buffer);
      buffer = null;
    }
  }
}
