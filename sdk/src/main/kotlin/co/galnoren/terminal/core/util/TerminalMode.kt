package co.galnoren.terminal.core.util

/**
 * INTEGRATION talks to the cloud's test environment with the test key, LIVE to production.
 */
enum class TerminalMode {
    INTEGRATION,
    LIVE,
}
