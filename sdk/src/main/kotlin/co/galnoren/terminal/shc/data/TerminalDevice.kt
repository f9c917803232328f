package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

/**
 * Equality and hashCode use only id and ipAddress, so state, error and priority changes leave them
 * unchanged.
 */
data class TerminalDevice(
    override val id: String,
    override val ipAddress: String,
) : BaseTerminalDevice() {
    internal fun updateState(state: ConnectionState) {
        this.stateFlow.value = state
    }

    internal fun updateError(state: ErrorData?) {
        this.errorFlow.value = state
    }

    internal fun updatePriority(state: Int) {
        this.priority = state
    }
}
