/*
 * Moshi JSON record of an action on a domain by a device.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Activity(
        val device_name: String,
        val domain_name: String,
        val action: String,
        val list: String,
        val timestamp: String
)
