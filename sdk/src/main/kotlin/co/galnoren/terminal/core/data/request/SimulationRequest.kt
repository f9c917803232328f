/*
 * Carries a terminal ID, payment method, amount and currency as a kotlinx.serialization payload
 * whose JSON keys are snake_case.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only orderId may be left out when constructing; it then defaults to null.
 */
@Serializable
data class SimulationRequest(
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("terminal_id")
    val terminalId: String,
    @SerialName("payment_method")
    val paymentMethod: String,
    @SerialName("amount")
    val amount: Double,
    @SerialName("currency")
    val currency: String,
)
