package nlsn.emm.vpn.utils

/**
 * Broadcast actions of the VPN side.
 */
class DnsVpnConst {
    companion object {
        /** Sent at every watchdog deadline. */
        val DNS_VPN_HEARTBEAT_CHECK = "com.torvetia.intent.DNS_VPN_HEARTBEAT_CHECK"
        /** Sent when the DNS VPN's tunnel comes up. */
        val DNS_VPN_CONNECTED = "com.torvetia.intent.DNS_VPN_CONNECTED"
        /** Sent when the DNS VPN's tunnel goes down. */
        val DNS_VPN_DISCONNECTED = "com.torvetia.intent.DNS_VPN_DISCONNECTED"
        /** The apps whose traffic the DNS VPN takes: the browsers, filled in by the push service. */
        val allowedAppIds: MutableList<String> = mutableListOf()
    }
}
