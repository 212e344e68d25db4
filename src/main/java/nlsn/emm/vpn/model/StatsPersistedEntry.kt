/*
 * Mutable pair of lastEncounter and occurrences, marked for Moshi adapter generation.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class StatsPersistedEntry(var lastEncounter: Long, var occurrences: Int)
