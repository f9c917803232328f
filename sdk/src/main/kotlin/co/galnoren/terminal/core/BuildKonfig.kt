package co.galnoren.terminal.core

/**
 * Constants of the core SDK. The cloud API base URLs can be pointed elsewhere with the system
 * properties galnoren.api.integration and galnoren.api.live, and the transaction store's
 * encryption key with galnoren.encryption.key (its default is the placeholder below).
 */
internal object BuildKonfig {
    val VERSION: String = "1.9.0"

    val default_encryption_key: String
        get() = System.getProperty("galnoren.encryption.key") ?: "PLACEHOLDER_KEY_"

    /** Empty: crash reports are not sent. */
    val SENTRY_DSN_URL: String = ""

    val API_URL_INTEGRATION: String
        get() = System.getProperty("galnoren.api.integration") ?: "https://127.0.0.1:8443/integration/"

    val API_URL_LIVE: String
        get() = System.getProperty("galnoren.api.live") ?: "https://127.0.0.1:8443/live/"
}
