package co.galnoren.terminal.atom

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.service.TerminalCommunicationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

val ATOM_PORTS = listOf(8020)

object TerminalAtom : BaseTerminalAtom(), TerminalAppLauncherWrapper {

    override val packageName: String
        get() = "atom.appbank.navigator"
    override var providerAppLauncher: BaseProviderAppLauncher? = null

    internal fun getResultFlow(): MutableStateFlow<Result<JsonElement>?> = resultFlow

    override fun getCommunicationService(): TerminalCommunicationService {
        return if (!isProviderAppAvailable()) {
            super.getCommunicationService()
        } else {
            providerAppLauncher?.getCommunicationService() ?: super.getCommunicationService()
        }
    }

    internal val communicationService: TerminalCommunicationService
        get() = getCommunicationService()

    override suspend fun ping(device: TerminalDevice): Boolean {
        return true
    }
}
