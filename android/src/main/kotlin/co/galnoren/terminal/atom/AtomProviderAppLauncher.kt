package co.galnoren.terminal.atom

import android.content.Intent
import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService

/**
 * Results from the linked provider app go to TerminalAtom.resultFlow, which the provider passed as
 * this reports into.
 *
 * The host app subclasses it (app availability and the start of the provider app's intent) and
 * hands it to TerminalAtom.providerAppLauncher.
 */
abstract class AtomProviderAppLauncher: BaseProviderAppLauncher {
    private val communicationService: TerminalCommunicationService =
        AtomAppToAppLinkService(providerAppLauncher = this, resultFlow = TerminalAtom.getResultFlow())

    override fun getCommunicationService(): TerminalCommunicationService = communicationService

    /**
     * Starts the provider app [packageName] for [device] with the intent that [intent] fills in
     * (the action and request extras).
     * @return false when the app could not be started
     */
    abstract fun launchApp(device: TerminalDevice, packageName: String, intent: (Intent) -> Intent): Boolean
}
