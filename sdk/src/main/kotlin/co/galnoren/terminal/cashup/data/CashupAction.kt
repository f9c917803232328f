package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Requests for the Cashup app, in the snake_case names of its reply (CashupTerminalResult).
 * The order id travels in additional_param, which the app hands back as a "{k=v, ...}" string.
 */
sealed class CashupAction(data: Map<String, JsonElement> = emptyMap()) : Action(data) {
    companion object {
        const val ACTION = "action"
        const val AMOUNT = "amount"
        const val ADDITIONAL_PARAM = "additional_param"
        const val ORDER_ID = "order_id"
        const val PAYMENT_REQUEST_ID = "payment_request_id"
        const val PRINT_RECEIPT = "print_receipt"
        const val INVOICE_NUM = "invoice_num"
    }

    /**
     * A plain class: a paymentMethod property would clash with Action.paymentMethod.
     */
    class Payment(
        orderId: String?,
        amount: Int,
        paymentMethod: CashupTerminalAction,
        paymentRequestId: String?,
        printReceipt: Boolean,
    ) : CashupAction(
        listOfNotNull(
            ACTION to JsonPrimitive(paymentMethod.value),
            AMOUNT to JsonPrimitive(amount),
            ADDITIONAL_PARAM to JsonObject(listOfNotNull(orderId?.let { ORDER_ID to JsonPrimitive(it) }).toMap()),
            paymentRequestId?.let { PAYMENT_REQUEST_ID to JsonPrimitive(it) },
            PRINT_RECEIPT to JsonPrimitive(printReceipt),
        ).toMap()
    )

    /**
     * The trace number is the invoice_num of the payment being voided.
     */
    data class Void(
        val traceNumber: String,
    ) : CashupAction(
        mapOf(
            ACTION to JsonPrimitive(CashupTerminalAction.VOID.value),
            INVOICE_NUM to JsonPrimitive(traceNumber),
        )
    )

    /**
     * A missing or non-numeric amount, as in a void, gives 0.0.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double =
        data[AMOUNT]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? =
        (data[ADDITIONAL_PARAM] as? JsonObject)?.get(ORDER_ID)?.jsonPrimitive?.contentOrNull

    /**
     * A void has no payment method and gives null.
     */
    override fun getPaymentMethod(data: Map<String, JsonElement>): String? =
        (getTerminalAction(data) as? CashupTerminalAction)?.toPaymentMethod()?.name

    /**
     * Anything but QRIS, a void included, is verified as CARD.
     */
    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String =
        ((getTerminalAction(data) as? CashupTerminalAction)?.toPaymentMethod() ?: GenericPaymentMethod.CARD).name

    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? =
        data[ACTION]?.jsonPrimitive?.contentOrNull?.let { value ->
            CashupTerminalAction.entries.firstOrNull { it.value == value }
        }
}
