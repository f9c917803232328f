/*
 * Holds the optional fields of a request, serialized under snake_case names; any field missing
 * from the input stays null through its default.
 */
package co.galnoren.terminal.app.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestData(
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("terminal_id")
    val terminalId: String? = null,
    @SerialName("terminal_reference")
    val terminalReference: String? = null,
    @SerialName("payment_method")
    val paymentMethod: String? = null,
    @SerialName("request_amount")
    val requestAmount: Double? = null,
)
