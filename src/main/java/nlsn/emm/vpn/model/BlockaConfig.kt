/*
 * Moshi JSON record of key pair, account and device ids, and VPN flags. tunnelEnabled defaults to
 * false when the key is absent.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockaConfig(
    val privateKey: String,
    val publicKey: String,
    val keysGeneratedForAccountId: String,
    val keysGeneratedForDevice: String,
    val gateway: Gateway?,
    val vpnEnabled: Boolean,
    val tunnelEnabled: Boolean = false
)
