package co.galnoren.terminal.app.data

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.gateway.TerminalGateway
import co.galnoren.terminal.gateway.data.TerminalDevice

/**
 * Settings are held as Compose state so readers recompose on change. Setters report through
 * onChanged, except isProviderAppAvailable and ipAddress, which never call it.
 */
class SettingsConfigManager(
    val onChanged: (SettingsConfigManager) -> Unit,
    val onTestModeChanged: (Boolean) -> Unit,
) {
    private val apiKeyState = mutableStateOf("")
    private val testApiKeyState = mutableStateOf("")
    private val transactionTimeoutsState = mutableStateMapOf(
        TimeoutType.CARD to 5,
        TimeoutType.QR to 10
    )
    private val connectionModeState = mutableStateOf(ConnectionMode.HOST_TO_HOST)
    private val clientToClientState = mutableStateOf(C2CServer())
    private val devicesState = mutableStateOf(listOf<TerminalDevice>())
    private val isTestModeState = mutableStateOf(false)
    private val providerAppAvailableState = mutableStateOf(false)
    private val ipAddressState = mutableStateOf("")

    var isProviderAppAvailable: Boolean
        get() = providerAppAvailableState.value
        set(value) {
            providerAppAvailableState.value = value
        }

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
            // putAll merges, so keys missing from value keep their previous timeout. Every stored
            // timeout is then pushed to TerminalGateway, not only the new ones.
            transactionTimeoutsState.putAll(value)
            for (timeout in transactionTimeoutsState) {
                TerminalGateway.setOperationTimeout(timeout.key, timeout.value)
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

    var isTestMode: Boolean
        get() = isTestModeState.value
        set(value) {
            // Setting the same value returns early, so onTestModeChanged fires only on a real
            // change.
            if (isTestModeState.value == value) return
            isTestModeState.value = value
            onTestModeChanged(value)
        }

    /**
     * Writes the state directly instead of going through the setters, so neither callback fires.
     * Test mode, IP address and provider availability are left as they are.
     */
    fun copy(config: SettingsConfig): SettingsConfigManager {
        if (config.apiKey != apiKey) {
            apiKeyState.value = config.apiKey
        }
        if (config.testApiKey != testApiKey) {
            testApiKeyState.value = config.testApiKey
        }

        // Only update timeouts if they are different
        if (config.transactionTimeouts.values.toString() != transactionTimeouts.values.toString()) {
            // Only the values are compared, in map order, not the keys. putAll keeps any key that
            // config lacks.
            transactionTimeoutsState.putAll(config.transactionTimeouts)
        }
        // The gateway receives config's timeouts even when the state was left unchanged.
        for (timeout in config.transactionTimeouts) {
            TerminalGateway.setOperationTimeout(timeout.key, timeout.value)
        }

        if (config.connectionMode != connectionMode) {
            connectionModeState.value = config.connectionMode
        }
        if (config.clientToClient != clientToClient) {
            clientToClientState.value = config.clientToClient
        }
        // Only update the devices if the new ones are different
        if (config.devices.joinToString { "${it.id}:${it.ipAddress}" } != devices.joinToString { "${it.id}:${it.ipAddress}" }) {
            // A device matching on both id and ipAddress keeps the existing instance, so any other
            // fields of the incoming one are dropped. The order follows config.
            devicesState.value = config.devices.map { device ->
                val existing = devices.firstOrNull { it.id == device.id && it.ipAddress == device.ipAddress }
                // Keep the existing device if it exists, otherwise use the new device
                existing ?: device
            }
        }

        return this
    }

    companion object {
        fun from(config: SettingsConfig): SettingsConfigManager {
            // The callbacks are no-ops, so a manager built this way notifies nobody.
            return SettingsConfigManager(onChanged = {}, onTestModeChanged = {}).copy(config)
        }
    }
}
