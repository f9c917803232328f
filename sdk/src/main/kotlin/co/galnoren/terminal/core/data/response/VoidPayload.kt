package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Payload for terminal transaction void.
 * @param transactionId Transaction identifier. Accepts multiple alias keys.
 * @param paymentMethod Payment method label.
 */
@Serializable
data class VoidPayload(
    @JsonNames("transaction_id", "trace_number", "reference_number")
    val transactionId: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("attempts") override val attempts: Int? = null,
) : CommandPayload
