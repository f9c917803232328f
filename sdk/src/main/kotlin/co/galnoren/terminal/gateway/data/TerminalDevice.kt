package co.galnoren.terminal.gateway.data

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorData
import kotlinx.serialization.Serializable

/**
 * Equality and copy use only id, ipAddress and active; state, error and priority are ignored.
 */
@Serializable
data class TerminalDevice(
    override var id: String,
    override var ipAddress: String,
    var active: Boolean = true
) : BaseTerminalDevice() {
    internal fun updateState(state: ConnectionState) {
        stateFlow.value = state
    }

    /**
     * Passing null clears the current error.
     */
    internal fun updateError(state: ErrorData?) {
        errorFlow.value = state
    }

    internal fun updatePriority(state: Int) {
        priority = state
    }
}
