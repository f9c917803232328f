/*
 * Command payload with a requested amount and payment method names, decoded from snake_case JSON
 * keys.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON without a key still decodes.
 */
@Serializable
data class PayPayload(
    @SerialName("request_amount")
    val requestAmount: Double? = null,
    @SerialName("payment_methods")
    val paymentMethods: List<String>? = null,
    override val attempts: Int? = null
) : CommandPayload
