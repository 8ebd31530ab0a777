package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The limit is a minimum and not a cap: reading past it is allowed. Only reaching the end early
 * fails.
 */
public final class LimitedInputStream extends FilterInputStream {

  /**
   * The number of bytes expected to be read.
   */
  public final long limit;

  /**
   * The number of bytes that've been read so far.
   */
  public int bytesRead;

  /**
   * Wraps a given {@link InputStream} so that reaching its end before the expected number of
   * bytes fails with an {@link IOException}.
   *
   * @param inputStream The {@link InputStream} to wrap.
   * @param limit The expected number of bytes.
   */
  public static InputStream wrap(InputStream inputStream, long limit) {
    return new LimitedInputStream(inputStream, limit);
  }

  public LimitedInputStream(InputStream inputStream, long limit) {
    super(inputStream);
    this.limit = limit;
  }

  @Override
  public synchronized int available() throws IOException {
    return (int) Math.max(limit - bytesRead, in.available());
  }

  @Override
  public synchronized int read() throws IOException {
    int value = super.read();
    // A single-byte read counts as one byte, or as end of stream.
    countBytes(value >= 0 ? 1 : -1);
    return value;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return this.read(buffer, 0, buffer.length);
  }

  @Override
  public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
    return countBytes(super.read(buffer, offset, length));
  }

  public final int countBytes(int read) throws IOException {
    if (read >= 0) {
      bytesRead += read;
    } else if (limit - bytesRead > 0) {
      throw new IOException("Failed to read all expected data, expected: " + limit
          + ", but read: " + bytesRead);
    }
    return read;
  }

}
