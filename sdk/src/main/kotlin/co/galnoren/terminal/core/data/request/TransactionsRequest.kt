/*
 * Serializable request body that pairs a terminal_id key with a generic payload whose type must
 * extend TransactionsRequestPayload.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionsRequest<T : TransactionsRequestPayload>(
    @SerialName("terminal_id")
    val terminalId: String,
    val payload: T,
)
