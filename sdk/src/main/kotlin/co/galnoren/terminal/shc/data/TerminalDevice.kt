package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.TerminalDevice as BaseTerminalDevice

/**
 * Equality and hashCode use only id and ipAddress, so state, error and priority changes leave them
 * unchanged. State, error and priority are updated by the core [BaseTerminalDevice].
 */
data class TerminalDevice(
    override val id: String,
    override val ipAddress: String,
) : BaseTerminalDevice() {
    override val provider: String? = "SHC"
}
