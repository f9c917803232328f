/*
 * Command payload with a transaction identifier and payment method, both optional, read from JSON.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * On decoding, transaction_id, trace_number, reff_id or the property's own name "transactionId"
 * fill transactionId; encoding still writes "transactionId".
 */
@Serializable
data class PrintReceiptPayload(
    @JsonNames("transaction_id", "trace_number", "reff_id")
    val transactionId: String? = null,
    @SerialName("payment_method")
    val paymentMethod: String? = null,
    override val attempts: Int? = null
) : CommandPayload
