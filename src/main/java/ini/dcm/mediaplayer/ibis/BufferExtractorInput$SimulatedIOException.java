package ini.dcm.mediaplayer.ibis;

import java.io.IOException;

/**
 * An exception to simulate an IOException.
 */
public final class BufferExtractorInput$SimulatedIOException extends IOException {
    public BufferExtractorInput$SimulatedIOException(String message) {
        super(message);
    }
}
