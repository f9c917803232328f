/*
 * Models a discovered payment terminal: its identity, an optional provider, a priority for ranking
 * among several devices, and its connection state and last error, exposed as read-only StateFlows.
 * Internal SDK code changes state, error and priority through the update methods, while consumers
 * only observe them. The companion object builds anonymous instances from plain values.
 */
package co.galnoren.terminal.core.data

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Representation of a [TerminalDevice].
 */
abstract class TerminalDevice {
    /**
     * Device identifier.
     */
    abstract val id: String

    /**
     * Terminal's IP Address.
     */
    abstract val ipAddress: String

    /**
     * Payment/Acquirer Provider
     */
    abstract val provider: String?

    /**
     * Device priority, in case multiple devices are found.
     */
    var priority: Int = 0
        internal set

    /**
     * Terminal device connection state.
     */
    internal val stateFlow = MutableStateFlow(ConnectionState.UNKNOWN)
    internal val errorFlow = MutableStateFlow<ErrorData?>(null)

    val state: StateFlow<ConnectionState> = stateFlow.asStateFlow()
    val error: StateFlow<ErrorData?> = errorFlow.asStateFlow()

    internal fun updateState(state: ConnectionState) {
        this.stateFlow.value  = state
    }

    internal fun updateError(state: ErrorData?) {
        this.errorFlow.value  = state
    }

    internal fun updatePriority(state: Int) {
        this.priority = state
    }

    /**
     * This is a side effect as well as a check. When the operation wraps a provider app launcher
     * that reports the app available, the device is marked DISCONNECTED and its priority is reset
     * to 0 before returning true. Otherwise nothing changes.
     */
    fun isProviderAppAvailable(provider: TerminalOperation): Boolean {
        if (provider is TerminalAppLauncherWrapper && provider.isProviderAppAvailable()) {
            stateFlow.value = ConnectionState.DISCONNECTED
            priority = 0
            return true
        }
        return false
    }

    /**
     * Copies this device's current connection state onto another device; a null target is ignored.
     */
    protected fun updateState(device: TerminalDevice?) {
        device?.updateState(this.stateFlow.value)
    }

    companion object {
        fun create(id: String, ipAddress: String, provider: String): TerminalDevice {
            return object : TerminalDevice() {
                override val id: String = id
                override val ipAddress: String = ipAddress
                override val provider: String = provider
            }
        }
    }

}
