package co.galnoren.terminal.cashup

import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.service.TerminalCommunicationService

/**
 * The port the Cashup ping probes (UnsupportedCommunicationService.ping).
 */
val CASH_UP_PORTS = listOf(8189)

/**
 * The Cashup provider. Its requests go through the provider app launcher that a host app hands
 * in; without one, or while the Cashup app is not available, the base service refuses them.
 */
object TerminalCashup : BaseTerminalCashup(), TerminalAppLauncherWrapper {

    override fun getPackageName(): String = "co.cashup.app"

    override var providerAppLauncher: BaseProviderAppLauncher? = null

    override val communicationService: TerminalCommunicationService
        get() = if (!isProviderAppAvailable()) {
            super.communicationService
        } else {
            providerAppLauncher?.getCommunicationService() ?: super.communicationService
        }
}
