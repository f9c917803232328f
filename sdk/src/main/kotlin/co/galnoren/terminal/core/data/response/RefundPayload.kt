/*
 * Carries a refund command's fields, read from snake_case JSON keys, and supplies the attempts
 * count that CommandPayload declares.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON that lacks any of these keys still decodes.
 */
@Serializable
public data class RefundPayload(
    @SerialName("transaction_id")
    public val transactionId: String? = null,
    @SerialName("payment_method")
    public val paymentMethod: String? = null,
    @SerialName("request_amount")
    public val requestAmount: Double? = null,
    @SerialName("reason")
    public val reason: String? = null,
    @SerialName("attempts")
    override val attempts: Int? = null,
) : CommandPayload
