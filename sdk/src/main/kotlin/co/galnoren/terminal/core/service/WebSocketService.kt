package co.galnoren.terminal.core.service

import io.ktor.client.HttpClient

/**
 * Base of the providers' network transports; [builder] gives them a fresh HTTP client.
 */
abstract class WebSocketService(
    @Suppress("UNUSED_PARAMETER") builder: () -> HttpClient,
) : TerminalCommunicationService()
