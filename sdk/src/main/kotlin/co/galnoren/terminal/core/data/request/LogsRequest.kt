/*
 * Carries a terminal's serial number, serialized as terminal_id, with an arbitrary JSON payload,
 * as one kind of TransactionsRequestPayload.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class LogsRequest(
    @SerialName("terminal_id") val serialNumber: String,
    @SerialName("payload") val payload: JsonElement,
) : TransactionsRequestPayload()
