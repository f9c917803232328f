/*
 * Runs startup steps in a fixed order: first it calls the setter with an empty string and
 * integration mode, then it starts the update check.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.core.util.TerminalMode

internal class GalnorenTerminalGatewayInitializer(
    private val initializerSetter: (String, TerminalMode) -> Unit,
    private val checkForUpdates: () -> Unit,
) {
    suspend fun run() {
        initializerSetter("", TerminalMode.INTEGRATION)
        checkForUpdates()
    }
}
