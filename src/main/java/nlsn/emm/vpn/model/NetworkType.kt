/*
 * Enum naming the three network kinds WIFI, CELLULAR and FALLBACK.
 */
package nlsn.emm.vpn.model

enum class NetworkType { WIFI, CELLULAR, FALLBACK }
