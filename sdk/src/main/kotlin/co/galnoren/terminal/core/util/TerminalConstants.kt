package co.galnoren.terminal.core.util

/**
 * Holds common network config values
 */
object TerminalConstants {
    /**
     * Compile-time constant, so callers inline it and must be recompiled after changing it.
     */
    const val SERVER_PORT = 8189
}
