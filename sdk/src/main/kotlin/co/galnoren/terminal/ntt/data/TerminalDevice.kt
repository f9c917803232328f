package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData

/**
 * Equality and hashCode use only id and ipAddress, so changing state, error or priority never
 * changes equality.
 */
data class TerminalDevice(override val id: String, override val ipAddress: String) : BaseTerminalDevice() {
    internal fun updateState(state: ConnectionState) {
        stateFlow.value = state
    }

    internal fun updateError(state: ErrorData?) {
        errorFlow.value = state
    }

    internal fun updatePriority(state: Int) {
        this.priority = state
    }
}
