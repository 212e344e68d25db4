/*
 * Holds allowed and denied counts together with their history entries.
 */
package nlsn.emm.vpn.model

data class Stats(val allowed: Int, val denied: Int, val entries: List<HistoryEntry>)
