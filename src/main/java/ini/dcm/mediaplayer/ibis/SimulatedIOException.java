package ini.dcm.mediaplayer.ibis;

import java.io.IOException;

/**
 * An exception to simulate an IOException.
 */
public final class SimulatedIOException extends IOException {
    public SimulatedIOException(String message) {
        super(message);
    }
}
