/*
 * Pairs a terminal id, serialized as terminal_id, with an untyped JSON payload kept under its
 * property name.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class RawTransactionsRequest(
    @SerialName("terminal_id") val terminalId: String,
    val payload: JsonElement,
)
