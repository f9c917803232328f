package co.galnoren.terminal.c2c.data

import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.PaymentMethodSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body sent when notifying of a customer receipt.
 * @param paymentMethod The payment methods the customer used; `null` if you received a JSON `null` value.
 * @param terminalReference The unique ID of the payment that the terminal linked.
 * @see Request
 */
@Serializable
data class Receipt(
    @SerialName("payment_method")
    @Serializable(with = PaymentMethodSerializer::class)
    val paymentMethod: PaymentMethod?,
    @SerialName("terminal_reference")
    val terminalReference: String,
) : Request
