/*
 * Build constants for the SDK: its version string and a default encryption key.
 */
package co.galnoren.terminal.bri

internal object BuildKonfig {
    val VERSION: String = "1.2.0"

    val default_encryption_key: String = "PLACEHOLDER_KEY_"
}
