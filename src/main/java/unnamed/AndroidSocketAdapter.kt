/*
 * Configures TLS sockets through the Android SSLSockets API. A socket is accepted when that API
 * supports it, and configuring it turns on session tickets and sets the application protocol list.
 * After the handshake, the negotiated protocol is read back from the socket. Support needs
 * Platform.isSupportedPlatform() and API level 29 or higher, and this is checked again on every
 * access.
 */
package unnamed

import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket

public class AndroidSocketAdapter : TlsSocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = SSLSockets.isSupportedSocket(sslSocket)

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
    sslSocket.applicationProtocol
      .takeIf { !it.isNullOrEmpty() }

  override fun configureSocket(sslSocket: SSLSocket, hostname: String?, protocols: List<*>) {
    try {
      SSLSockets.setUseSessionTickets(sslSocket, true)
      sslSocket.sslParameters = sslSocket.sslParameters.apply {
        applicationProtocols = Platform.protocolNames(protocols).toTypedArray()
      }
    } catch (e: IllegalArgumentException) {
      // Wrapping keeps the failure within the IOException type that callers of socket setup
      // already handle.
      throw IOException("Android internal error", e)
    }
  }

  override val isSupported: Boolean
    get() = isSupportedDevice

  public companion object {
    public fun createIfSupported(): TlsSocketAdapter? = if (isSupportedDevice) AndroidSocketAdapter() else null

    public val isSupportedDevice: Boolean
      get() = Platform.isSupportedPlatform() && Build.VERSION.SDK_INT >= 29
  }
}
