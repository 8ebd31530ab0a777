/*
 * Socket adapter that applies TLS settings only to Conscrypt sockets: every method first checks
 * the socket, and returns null or does nothing for any other kind.
 */
package unnamed

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt

class ConscryptPlatform : PlatformSocketAdapter {

    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return when {
            matchesSocket(sslSocket) -> Conscrypt.getApplicationProtocol(sslSocket)
            else -> null
        }
    }

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<*>) {
        if (!matchesSocket(sslSocket)) return

        // Enable session tickets.
        Conscrypt.setUseSessionTickets(sslSocket, true)
        // ALPN names are built by TlsPlatform.alpnProtocolNames from the given protocol list and
        // passed as an array.
        Conscrypt.setApplicationProtocols(
            sslSocket,
            TlsPlatform.alpnProtocolNames(protocols).toTypedArray()
        )
    }

    override fun isSupported(): Boolean = AndroidPlatform.isSupported

    companion object {
        /**
         * Matches only when the Android platform is supported and the socket is Conscrypt; create
         * keeps no state and returns a fresh adapter for each socket.
         */
        val FACTORY: SocketAdapter.Factory = object : SocketAdapter.Factory {
            override fun matchesSocket(sslSocket: SSLSocket): Boolean {
                return AndroidPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)
            }

            override fun create(sslSocket: SSLSocket): PlatformSocketAdapter {
                return ConscryptPlatform()
            }
        }
    }
}
