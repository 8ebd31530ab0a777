/*
 * Adapts a non-blocking SocketChannel to InputStream. Each read first tries the channel directly.
 * Only when nothing is ready does it wait on a new selector, for up to the timeout from OcspUtil,
 * and then read again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Reads a non-blocking socket channel as a stream, waiting up to OcspUtil's read timeout for
 * each chunk.
 */
public class InputSource2 extends InputStream {
    private final SocketChannel channel;

    public InputSource2(SocketChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // A negative count means end of stream. Masking with 0xff makes a byte such as -1 read as
        // 255, so it is not taken for end of stream.
        return n < 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // InputStream requires 0 for a zero-length read, and returning here skips a pointless
        // wait.
        if (len == 0) {
            return 0;
        }
        ByteBuffer target = ByteBuffer.wrap(buf, off, len);
        int n = channel.read(target);
        // A positive count is data and -1 is end of stream. Only 0, meaning nothing is ready on
        // the non-blocking channel, goes on to wait.
        if (n != 0) {
            return n;
        }
        // register needs the channel in non-blocking mode. try-with-resources closes the selector
        // after each wait, which cancels the channel's key with it.
        try (Selector selector = Selector.open()) {
            channel.register(selector, SelectionKey.OP_READ);
            // select returns 0 when the timeout ran out with the channel still not readable, and
            // that becomes a SocketTimeoutException.
            if (selector.select(OcspUtil.getReadTimeoutMillis()) == 0) {
                throw new SocketTimeoutException("read timed out");
            }
        }
        return channel.read(target);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
