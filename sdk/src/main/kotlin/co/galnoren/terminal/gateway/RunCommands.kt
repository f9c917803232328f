/*
 * Runs commands with an empty list and publishes the result's error to errorFlow, or null when
 * there is none.
 */
package co.galnoren.terminal.gateway

import kotlin.coroutines.cancellation.CancellationException

@Suppress("TooGenericExceptionCaught")
internal suspend fun BaseTerminalGateway.runCommands() {
    try {
        val result = commands(emptyList())
        if (result.error != null) {
            errorFlow.tryEmit(result.error)
        } else {
            errorFlow.tryEmit(null)
        }
    } catch (e: CancellationException) {
        // Rethrown so that the catch below does not swallow the coroutine's cancellation.
        throw e
    } catch (e: Exception) {
        // Failures are ignored; nothing is emitted
    }
}
