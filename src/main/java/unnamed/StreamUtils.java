/*
 * Reads an input stream to its end and returns every byte read, copied in chunks of up to 8192
 * bytes; the stream is left open.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // Only the first n bytes of the buffer come from this read.
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
