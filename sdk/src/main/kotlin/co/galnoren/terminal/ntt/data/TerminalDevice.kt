package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.TerminalDevice as BaseTerminalDevice

/**
 * Equality and hashCode use only id and ipAddress, so changing state, error or priority never
 * changes equality. State, error and priority are updated by the core [BaseTerminalDevice].
 */
data class TerminalDevice(override val id: String, override val ipAddress: String) : BaseTerminalDevice() {
    override val provider: String? = "NTT"
}
