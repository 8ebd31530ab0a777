/*
 * Joins the streams handed out one at a time by a ChunkProvider into one InputStream. Both read
 * methods open the first source lazily, close each exhausted stream and ask for the next,
 * returning -1 once nextSource yields null. The notStarted flag tells "not yet opened" apart from
 * "all consumed", so no source is requested after the end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class SequentialInputStream extends InputStream {

    public InputStream currentStream;
    public final ChunkProvider source;
    public boolean notStarted = true;

    public SequentialInputStream(ChunkProvider source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        if (currentStream == null) {
            if (!notStarted)
                return -1;

            var nextSource = (StreamSource) source.nextSource();
            if (nextSource == null)
                return -1;

            notStarted = false;

            currentStream = nextSource.openStream();
        }

        int b;
        // An empty source is closed and skipped here, so it never ends the whole stream early.
        while ((b = currentStream.read()) < 0) {
            currentStream.close();
            var nextSource = (StreamSource) source.nextSource();
            if (nextSource == null) {
                currentStream = null;
                return -1;
            }

            currentStream = nextSource.openStream();
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len)
    throws IOException {
        if (currentStream == null) {
            if (!notStarted)
                return -1;

            var nextSource = (StreamSource) source.nextSource();
            if (nextSource == null)
                return -1;

            notStarted = false;

            currentStream = nextSource.openStream();
        }

        // currentStream is not null
        int totalBytesRead = 0;
        while (true) {
            // Reads span source boundaries: with len 10, 4 bytes left here and more in the next
            // source, the loop returns 10.
            var bytesRead = currentStream.read(buf, off + totalBytesRead, len - totalBytesRead);

            if (bytesRead < 0) {
                currentStream.close();
                var nextSource = (StreamSource) source.nextSource();
                if (nextSource == null) {
                    currentStream = null;
                    break;
                }
                currentStream = nextSource.openStream();
            } else {
                totalBytesRead += bytesRead;
                // A len of 0 returns 0 at once.
                if (totalBytesRead == len)
                    return totalBytesRead;
            }
        }
        // -1 only when no byte was read.
        return (totalBytesRead < 1) ? -1 : totalBytesRead;
    }

}
