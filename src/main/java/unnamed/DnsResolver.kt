/*
 * Resolves a hostname to all of its addresses through a single-method interface. Its shared
 * default, system, calls InetAddress.getAllByName and returns the addresses as a list. A
 * NullPointerException from that lookup is rethrown as UnknownHostException, with the original
 * kept as the cause.
 */
package unnamed

import java.net.InetAddress
import java.net.UnknownHostException

fun interface DnsResolver {

    fun lookup(hostname: String): List<InetAddress>

    companion object DnsDefaults {
        @JvmField
        val system: DnsResolver = SystemDnsResolver()

        /**
         * ドメインシステムから取得。
         */
        class SystemDnsResolver : DnsResolver {
            override fun lookup(hostname: String): List<InetAddress> {
                try {
                    return InetAddress.getAllByName(hostname).toList()
                } catch (e: NullPointerException) {
                    throw UnknownHostException(
                        "Broken system behaviour for dns lookup of $hostname"
                    ).apply {
                        initCause(e)
                    }
                }
            }
        }
    }
}
