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
 * The host app subclasses it (app availability and the start of ResultActivity, see [launchApp])
 * and hands it to TerminalAtom.providerAppLauncher.
 */
abstract class AtomProviderAppLauncher: BaseProviderAppLauncher {
    private val communicationService: TerminalCommunicationService =
        AtomAppToAppLinkService(providerAppLauncher = this, resultFlow = TerminalAtom.getResultFlow())

    override fun getCommunicationService(): TerminalCommunicationService = communicationService

    /**
     * Starts the project's [co.galnoren.terminal.atom.activity.ResultActivity] for [device] with
     * the intent that [intent] fills in (the action and request extras). ResultActivity starts the
     * Atom app ([packageName]) for a result and hands the reply to the pending sale; a launcher that
     * starts the Atom app directly leaves the sale waiting forever.
     * @return false when ResultActivity could not be started
     */
    abstract fun launchApp(device: TerminalDevice, packageName: String, intent: (Intent) -> Intent): Boolean
}
