package co.galnoren.terminal.core

/**
 * The app that embeds the SDK, sent with every cloud request and crash report.
 */
data class AppInformation(
    val appVersion: String,
    val appIdentifier: String,
    val appName: String,
) {
    val version: String
        get() = appVersion

    val appId: String
        get() = appIdentifier
}
