package co.galnoren.terminal.app

/**
 * Values are fixed when the app is built, so changing them needs a rebuild.
 */
object BuildKonfig {
    public val VERSION: String = "1.7.1"
    public val APP_NAME: String = "Gateway"
    public val APP_ID: String = "co.galnoren.terminal.app"
}
