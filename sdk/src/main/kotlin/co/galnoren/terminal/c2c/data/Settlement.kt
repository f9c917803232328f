package co.galnoren.terminal.c2c.data

import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.PaymentMethodSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body sent when notifying of a successful settlement.
 * @param paymentMethod The payment methods accepted; `null` if you received a JSON `null` value.
 * @see Request
 */
@Serializable
data class Settlement(
    @SerialName("payment_method")
    @Serializable(with = PaymentMethodSerializer::class)
    val paymentMethod: PaymentMethod? = null,
) : Request
