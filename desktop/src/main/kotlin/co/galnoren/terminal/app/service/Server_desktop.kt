/*
 * Stores abort callbacks in call attributes under AbortableRequestHandler's key.
 */
package co.galnoren.terminal.app.service

import io.ktor.server.application.ApplicationCall

actual fun ApplicationCall.invokeOnAbort(block: () -> Unit) {
    attributes[AbortableRequestHandler.ABORT_HANDLER_KEY] = block
}
