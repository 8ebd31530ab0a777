package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Buffered reading of a server's reply from its socket, for HttpResponseParser.
 */
public class InputSource2 extends BufferedInputStream {

    public InputSource2(Socket socket) throws IOException {
        super(socket.getInputStream());
    }
}
