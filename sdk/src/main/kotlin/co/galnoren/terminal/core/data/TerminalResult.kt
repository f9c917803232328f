package co.galnoren.terminal.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Provider-neutral result of a terminal action.
 */
@Serializable
data class TerminalResult(
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("terminal_reference") val terminalReference: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("amount") val amount: Double? = null,
    @SerialName("currency") val currency: String? = null,
    @SerialName("transaction_date") val transactionDate: String? = null,
    @SerialName("status") val status: Status = Status.UNKNOWN,
) {
    /** The order ID under the name the providers read it by. */
    val orderID: String?
        get() = orderId
}
