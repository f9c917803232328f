package co.galnoren.terminal.core.inteface

import co.galnoren.terminal.core.service.TerminalCommunicationService

/**
 * Reaches a provider's own app on the device (app to app) instead of the terminal's network port.
 */
interface BaseProviderAppLauncher {
    fun isProviderAppAvailable(packageName: String): Boolean

    fun getCommunicationService(): TerminalCommunicationService
}
