/*
 * Carries a payment request for one order, serialized with snake_case field names.
 */
package co.galnoren.terminal.c2c.data

import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.PaymentMethodSerializer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three fields are required; paymentMethod uses PaymentMethodSerializer instead of the default
 * encoding.
 */
@Serializable
data class Payment(
    @SerialName("order_id")
    val orderID: String,
    @SerialName("request_amount")
    val amount: Double,
    @SerialName("payment_method")
    @Serializable(with = PaymentMethodSerializer::class)
    val paymentMethod: PaymentMethod,
) : Request
