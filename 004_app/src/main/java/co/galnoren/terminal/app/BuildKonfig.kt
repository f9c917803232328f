package co.galnoren.terminal.app

/**
 * Build configuration values
 */
object BuildKonfig {
    /**
     * Hard-coded values; changing them here changes them wherever they are read.
     */
    val VERSION: String = "1.7.0"
    val APP_NAME: String = "Gateway"
    val APP_ID: String = "co.galnoren.terminal.app"
}
