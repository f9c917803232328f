package co.galnoren.terminal.app.util

import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.gateway.TerminalGateway
import co.galnoren.terminal.gateway.data.TerminalDevice

/**
 * Inactive devices are neither registered nor returned.
 */
internal fun registerDevices(devices: List<TerminalDevice>, restart: Boolean = true): List<TerminalDevice> {
    val actualDevices = devices.filter { it.active }
    TerminalGateway.registerDevices(actualDevices, restart)

    return actualDevices
}

internal fun SettingsConfig.transformDevices(): SettingsConfig {
    return copy(
        devices = if (TerminalGateway.isProviderAppAvailable()) {
            // With the provider app present, every device keeps its id and active flag but gets a
            // fixed address.
            devices.map { (id, _, active) ->
                TerminalDevice(id, "0.0.0.0", active)
            }
        } else {
            devices
        }
    )
}
