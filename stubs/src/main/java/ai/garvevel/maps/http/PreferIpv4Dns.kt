/*
 * Stand-in for the external map engine: only members the project calls; renders nothing,
 * downloads nothing.
 */
package ai.garvevel.maps.http

/** System DNS with IPv4 addresses first; serves both `.dns(PreferIpv4Dns)` and `.dns(PreferIpv4Dns.INSTANCE)`. */
object PreferIpv4Dns : okhttp3.Dns {
    val INSTANCE: PreferIpv4Dns get() = this

    override fun lookup(hostname: String): List<java.net.InetAddress> =
        okhttp3.Dns.SYSTEM.lookup(hostname).sortedBy { if (it is java.net.Inet4Address) 0 else 1 }
}
