/*
 * Asks for commands with an empty device list and sends the result's error to errorFlow, or null
 * when there is none. Any other exception is swallowed.
 */
package co.galnoren.terminal.h2h

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun BaseTerminalGateway.reportCommandError() {
    try {
        val result = commands(terminalDevices = emptyList())
        val error = result.error
        when {
            error != null -> errorFlow.tryEmit(
                error
            )
            else -> errorFlow.tryEmit(null)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being swallowed.
        throw e
    } catch (e: Exception) {
        // Failures while querying commands are ignored.
    }
}
