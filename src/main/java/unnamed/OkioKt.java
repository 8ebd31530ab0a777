/*
 * Static entry points that forward each call unchanged: both buffer overloads wrap a Sink or
 * SourceDelegate through FlowAdaptersKt, and the socket, file and stream factories plus the
 * getsockname check go to Platform2.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class OkioKt {
    public static final BufferedSink buffer(Sink sink) {
        return FlowAdaptersKt.toObservableAdapter(sink);
    }

    public static final BufferedSource buffer(SourceDelegate source) {
        return FlowAdaptersKt.toFlowAdapter(source);
    }

    public static final boolean isAndroidGetsockNameError(AssertionError assertionError) {
        return Platform2.isAndroidGetsockNameError(assertionError);
    }

    /**
     * The socket overloads declare IOException because Platform2's checked exception passes
     * straight through them.
     */
    public static final Sink sink(Socket socket) throws IOException {
        return Platform2.sink(socket);
    }

    public static final SourceDelegate source(File file) {
        return Platform2.source(file);
    }

    public static final SourceDelegate source(InputStream inputStream) {
        return Platform2.source(inputStream);
    }

    public static final SourceDelegate source(Socket socket) throws IOException {
        return Platform2.source(socket);
    }
}
