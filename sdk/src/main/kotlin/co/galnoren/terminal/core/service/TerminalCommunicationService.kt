/*
 * Serializes connection attempts per terminal ID with a coroutine Mutex and publishes connection
 * state through one shared StateFlow. Callers use connectWithMutex, which locks that terminal's
 * Mutex with the payload as owner, runs the subclass's connect, then releases it through
 * clearMutex whether connect returns or throws. updateState keeps the device and the flow in step.
 */
package co.galnoren.terminal.core.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonElement

abstract class TerminalCommunicationService {

    internal val stateFlow: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.UNKNOWN)

    /**
     * Holds one Mutex per terminal ID, added on the first connectWithMutex and dropped by
     * clearMutex once it is unlocked.
     */
    val mutex = mutableMapOf<String, Mutex>()

    protected fun clearMutex(
        terminalID: String,
        payload: Any?
    ) {
        XLogger.debug("[clearMutex] $terminalID")
        // Unlocking with the payload matches because connectWithMutex locked with that same object
        // as owner.
        if (mutex[terminalID]?.isLocked == true) mutex[terminalID]?.unlock(payload)
        // Removing the entry makes the next connectWithMutex for this terminal create a fresh
        // Mutex.
        // An entry that a waiting call took over on unlock stays, so later calls wait for it.
        if (mutex[terminalID]?.isLocked == false) mutex.remove(terminalID)
    }

    open suspend fun connectWithMutex(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement?> {
        val terminalID = device.id

        if (!mutex.containsKey(terminalID)) mutex[terminalID] = Mutex()

        // lock the request
        mutex[terminalID]?.lock(payload)

        return try {
            val result = connect(device, port, payload)

            // unlock the request
            clearMutex(terminalID, payload)

            result
        } catch (e: Exception) {
            // Releasing before rethrowing stops a failed connect from blocking later calls for
            // this terminal.
            clearMutex(terminalID, payload)
            throw e
        }
    }


    protected abstract suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement?>

    open fun close(device: TerminalDevice) {
        this.close(device.id)
    }

    open fun close(terminalID: String) {
        // The terminal ID is not used here, and the shared flow goes to DISCONNECTED for every
        // terminal.
        this.stateFlow.value = ConnectionState.DISCONNECTED
    }

    protected fun updateState(
        device: TerminalDevice,
        state: ConnectionState
    ) {
        device.updateState(state)
        stateFlow.value = state
    }

    protected fun updatePriority(
        device: TerminalDevice,
        priority: Int
    ) {
        device.updatePriority(priority)
    }

}
