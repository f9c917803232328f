package co.galnoren.terminal.core.data.request

import kotlinx.serialization.Serializable

/**
 * Base of the payloads sent inside a [TransactionsRequest].
 */
@Serializable
abstract class TransactionsRequestPayload
