/*
 * Atom terminal integration as one shared object: it makes the base class's result flow reachable
 * from outside and picks the communication channel each time that property is read.
 */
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

    override fun getPackageName(): String = "atom.appbank.navigator"
    override var providerAppLauncher: BaseProviderAppLauncher? = null

    @JvmName("getAtomResultFlow") // the protected resultFlow's getter has the plain name
    fun getResultFlow(): MutableStateFlow<Result<JsonElement>> = resultFlow

    // The provider app (app to app) when it is installed, else the terminal's network port.
    public override val communicationService: TerminalCommunicationService
        get() {
            // Checked on every read, so the channel can change between calls; a missing launcher
            // or a null service falls back to the network-port default.
            return if (!isProviderAppAvailable()) {
                super.communicationService
            } else {
                providerAppLauncher?.getCommunicationService() ?: super.communicationService
            }
        }

    // Reports every device as reachable without contacting it.
    override suspend fun ping(device: TerminalDevice): Boolean {
        return true
    }
}
