package unnamed

import java.net.InetSocketAddress
import java.net.Proxy

/** A fully-specified route from client to origin server.  */
class Route {
    val address: Address
    val proxy: Proxy
    val socketAddress: InetSocketAddress

    constructor(address: Address, proxy: Proxy, socketAddress: InetSocketAddress) {
        this.address = address
        this.proxy = proxy
        this.socketAddress = socketAddress
    }

    /**
     * Returns true if this route tunnels HTTPS through an HTTP proxy.
     */
    fun usesHttpProxy(): Boolean {
        // A HTTP proxy requires tunneling to talk to an https server.
        return address.sslSocketFactory() != null && proxy.type() === Proxy.Type.HTTP
    }

    /**
     * Two routes are equal only when address, proxy and socket address all match.
     */
    override fun equals(obj: Any?): Boolean {
        return obj is Route &&
                (obj as Route?)!!.address == address &&
                (obj as Route?)!!.proxy == proxy &&
                (obj as Route?)!!.socketAddress == socketAddress
    }

    /**
     * Uses the same three fields as equals, so equal routes hash alike.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + address.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + socketAddress.hashCode()
        return result
    }

    override fun toString(): String {
        // Shows only the socket address. Address and proxy are left out.
        return "Route{$socketAddress}"
    }
}
