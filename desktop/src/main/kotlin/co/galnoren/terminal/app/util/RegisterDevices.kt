package co.galnoren.terminal.app.util

import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

/**
 * Register the active devices and return them
 */
fun registerDevices(devices: List<TerminalDevice>, restart: Boolean = true): List<TerminalDevice> {
    // Inactive devices are dropped first, so the returned list is exactly what was registered.
    val actualDevices = devices.filter { it.active }
    TerminalH2H.registerDevices(actualDevices, restart)
    return actualDevices
}

/**
 * Transform device addresses to 0.0.0.0 when a provider app is available
 */
fun SettingsConfig.transformDevices(): SettingsConfig {
    val terminalDevices = this.devices
    val devices = if (TerminalH2H.isProviderAppAvailable()) {
        terminalDevices.map {
            // Only the address is rewritten; id and active carry over from the original device.
            TerminalDevice(id = it.id, ipAddress = "0.0.0.0", active = it.active)
        }
    } else {
        terminalDevices
    }
    return this.copy(devices = devices)
}
