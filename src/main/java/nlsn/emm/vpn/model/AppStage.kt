/*
 * Four named stages of the app's lifecycle.
 */
package nlsn.emm.vpn.model

enum class AppStage {
    Creating,
    Foreground,
    Background,
    Destroying
}
