package nlsn.emm.vpn.utils

/**
 * Broadcast actions of the VPN side.
 */
class DnsVpnConst {
    companion object {
        /** Sent at every watchdog deadline. */
        val DNS_VPN_HEARTBEAT_CHECK = "com.torvetia.intent.DNS_VPN_HEARTBEAT_CHECK"
    }
}
