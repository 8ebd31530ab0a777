/*
 * Enforces an AsyncTimeout on a socket: when the deadline fires it closes the socket so that
 * blocked reads and writes fail, and callers see a SocketTimeoutException that wraps any cause.
 */
package unnamed

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

internal class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {
    override fun newTimeoutException(cause: IOException?): IOException {
        val ioe = SocketTimeoutException("timeout")
        if (cause != null) {
            ioe.initCause(cause)
        }
        return ioe
    }

    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            Platform.get().log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Only the Android getsockname assertion is logged; other assertion errors are
            // rethrown.
            if (!e.isAndroidGetsockNameError()) throw e
            Platform.get().log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
