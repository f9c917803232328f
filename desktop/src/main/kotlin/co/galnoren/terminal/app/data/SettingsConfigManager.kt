/*
 * Holds editable terminal settings in Compose snapshot state, so UI that reads them recomposes
 * when they change. Most public setters write their state and then call onChanged with the
 * manager. isTestMode calls onTestModeChanged only on a real change, and isProviderAppAvailable
 * and ipAddress notify no one. copy loads a SettingsConfig without firing any callback, and both
 * it and the transactionTimeouts setter push timeouts to TerminalH2H.
 */
package co.galnoren.terminal.app.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

/**
 * Manager for editing settings configuration
 */
class SettingsConfigManager(
    val onChanged: (SettingsConfigManager) -> Unit,
    val onTestModeChanged: (Boolean) -> Unit
) {

    private val apiKeyState: MutableState<String> = mutableStateOf("")
    private val testApiKeyState: MutableState<String> = mutableStateOf("")
    /**
     * Starts with 5 for CARD and 10 for QR; the units are not given here.
     */
    private val transactionTimeoutsState: SnapshotStateMap<TimeoutType, Int> = mutableStateMapOf(
        TimeoutType.CARD to 5,
        TimeoutType.QR to 10
    )
    private val connectionModeState: MutableState<ConnectionMode> =
        mutableStateOf(ConnectionMode.HOST_TO_HOST)
    private val clientToClientState: MutableState<C2CServer> = mutableStateOf(C2CServer())
    private val devicesState: MutableState<List<TerminalDevice>> = mutableStateOf(emptyList())
    private val printReceiptState: MutableState<Boolean> = mutableStateOf(true)

    private val isTestModeState: MutableState<Boolean> = mutableStateOf(false)

    /* Provider app is available or not */
    private val isProviderAppAvailableState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Plain state with no callback, so setting it never triggers onChanged.
     */
    var isProviderAppAvailable: Boolean
        get() = isProviderAppAvailableState.value
        set(value) {
            isProviderAppAvailableState.value = value
        }

    private val ipAddressState: MutableState<String> = mutableStateOf("")
    var ipAddress: String
        get() = ipAddressState.value
        set(value) {
            ipAddressState.value = value
        }

    var apiKey: String
        get() = apiKeyState.value
        set(value) {
            apiKeyState.value = value
            onChanged(this)
        }

    var testApiKey: String
        get() = testApiKeyState.value
        set(value) {
            testApiKeyState.value = value
            onChanged(this)
        }

    var transactionTimeouts: Map<TimeoutType, Int>
        get() = transactionTimeoutsState
        set(value) {
            // putAll merges, so a type missing from value keeps its old timeout instead of being
            // removed. Every entry in the merged map is then sent to TerminalH2H, including
            // unchanged ones, before onChanged runs.
            transactionTimeoutsState.putAll(value)
            transactionTimeoutsState.entries.forEach { (timeoutType, timeoutValue) ->
                TerminalH2H.setOperationTimeout(timeoutType, timeoutValue)
            }
            onChanged(this)
        }

    var connectionMode: ConnectionMode
        get() = connectionModeState.value
        set(value) {
            connectionModeState.value = value
            onChanged(this)
        }

    var clientToClient: C2CServer
        get() = clientToClientState.value
        set(value) {
            clientToClientState.value = value
            onChanged(this)
        }

    var devices: List<TerminalDevice>
        get() = devicesState.value
        set(value) {
            devicesState.value = value
            onChanged(this)
        }

    var printReceipt: Boolean
        get() = printReceiptState.value
        set(value) {
            printReceiptState.value = value
            onChanged(this)
        }

    var isTestMode: Boolean
        get() = isTestModeState.value
        set(value) {
            // Setting the same value twice calls onTestModeChanged once; onChanged is never called
            // from this setter.
            if (isTestModeState.value != value) {
                isTestModeState.value = value
                onTestModeChanged(value)
            }
        }

    fun copy(config: SettingsConfig): SettingsConfigManager {
        // Set the value only if it is changed
        if (apiKey != config.apiKey) apiKeyState.value = config.apiKey
        if (testApiKey != config.testApiKey) testApiKeyState.value = config.testApiKey
        // Map equality compares entries; a differing config is merged with putAll, as in the
        // setter.
        if (transactionTimeouts != config.transactionTimeouts) {
            transactionTimeoutsState.putAll(config.transactionTimeouts)
        }
        // Runs even when the maps were equal, so TerminalH2H always receives the config's
        // timeouts; only the config's keys are sent.
        config.transactionTimeouts.entries.forEach { (timeoutType, timeoutValue) ->
            TerminalH2H.setOperationTimeout(timeoutType, timeoutValue)
        }

        if (connectionMode != config.connectionMode) {
            connectionModeState.value = config.connectionMode
        }
        if (clientToClient != config.clientToClient) {
            clientToClientState.value = config.clientToClient
        }
        if (devices.joinToString { "${it.id}:${it.ipAddress}" } != config.devices.joinToString { "${it.id}:${it.ipAddress}" }) {
            devicesState.value = config.devices.map { newDevice ->
                devices.firstOrNull { existingDevice ->
                    existingDevice.id == newDevice.id && existingDevice.ipAddress == newDevice.ipAddress
                } ?: newDevice
            }
        }
        if (printReceipt != config.printReceipt) printReceiptState.value = config.printReceipt
        // isTestMode, ipAddress and isProviderAppAvailable are not taken from the config, and no
        // callback fires here.
        return this
    }

    companion object {
        /**
         * The manager is built with no-op callbacks, so later setter calls on it notify nothing.
         */
        fun from(config: SettingsConfig): SettingsConfigManager =
            SettingsConfigManager(
                onChanged = {},
                onTestModeChanged = {}
            ).copy(config)
    }
}
