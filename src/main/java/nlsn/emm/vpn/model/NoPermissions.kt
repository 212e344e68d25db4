/*
 * Exception with a fixed message for missing VPN profile permissions.
 */
package nlsn.emm.vpn.model

class NoPermissions(): CustomException("No VPN profile permissions")
