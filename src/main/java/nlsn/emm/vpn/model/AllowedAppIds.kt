/*
 * Moshi JSON wrapper holding a list of app id strings.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class AllowedAppIds (
    val ids: List<String>
)
