/*
 * Holds fixed build constants: the version string, display name and application identifier.
 */
package co.galnoren.terminal.app

object BuildKonfig {
    val VERSION: String = "1.9.0"
    val APP_NAME: String = "Gateway"
    val APP_ID: String = "co.galnoren.terminal.app"
}
