/*
 * Describes a terminal command received as JSON. Its typed `data` is normally decoded from the raw
 * payload according to `type`, and `uniqueID` gives one identifier taken from the request ID or
 * the command ID.
 */
package co.galnoren.terminal.core.data.response

import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
data class Command(
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("reference_id") val referenceId: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("payment_request_id") val paymentRequestId: String? = null,
    @SerialName("command_id") val commandId: String? = null,
    @SerialName("type") val type: CommandType = CommandType.UNKNOWN,
    @SerialName("provider") val provider: String? = null,
    @SerialName("created") val created: String? = null,
    @SerialName("payload") val rawPayload: JsonElement?,
    // Without explicit data, the raw payload is decoded into the payload class matching the command type
    @SerialName("data") var data: CommandPayload = (rawPayload ?: JsonObject(emptyMap())).jsonObject.run {
        /**
         * A missing payload is treated as an empty object, so every branch decodes from an object.
         * A payload that is not an object makes `jsonObject` throw. Any type not listed, including
         * `UNKNOWN`, is decoded as `PayPayload`.
         */
        when (type) {
            CommandType.REFUND -> xenJson
                .decodeFromJsonElement<RefundPayload>(this)
            CommandType.VOID -> xenJson.decodeFromJsonElement<VoidPayload>(this)
            CommandType.PRINT_RECEIPT -> xenJson.decodeFromJsonElement<PrintReceiptPayload>(this)
            CommandType.SETTLE -> xenJson.decodeFromJsonElement<SettlementPayload>(this)
            else -> xenJson.decodeFromJsonElement<PayPayload>(this)
        }
    },
) {
    // The payment request ID wins when present. Otherwise the command ID is prefixed, so command
    // ID "42" gives "ComID_42". The result is null only when both IDs are null.
    val uniqueID: String?
        get() = paymentRequestId ?: commandId?.let { "ComID_$commandId" }
}
