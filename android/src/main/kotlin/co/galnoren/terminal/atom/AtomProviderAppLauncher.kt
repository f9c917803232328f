package co.galnoren.terminal.atom

import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.core.inteface.ProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService

/**
 * Results from the linked provider app go to TerminalAtom.resultFlow, which the provider passed as
 * this reports into.
 */
abstract class AtomProviderAppLauncher: ProviderAppLauncher {
    override val communicationService: TerminalCommunicationService =
        AtomAppToAppLinkService(provider = this, resultChannel = TerminalAtom.resultFlow)
}
