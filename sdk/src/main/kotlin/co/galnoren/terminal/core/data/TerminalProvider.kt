package co.galnoren.terminal.core.data

/**
 * A payment provider: its name, its currency and the terminal ports, the first one being the default.
 */
data class TerminalProvider(
    val name: String,
    val currency: String,
    val ports: List<Int>,
)
