/*
 * Defines the requests sent to the BRI terminal as a sealed hierarchy in which each subclass
 * builds its JSON key/value map inside the constructor call to Action. The companion keys name the
 * map entries, and the overridden getters read those same entries back to report amount, order ID,
 * payment method and terminal action. Payment gathers the requests that share trx_id, amount and
 * action. CardVerification.fromPayment builds a new action from an existing payment's map.
 * listOfNotNull drops the optional method entry when its value is null.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Requests sent to the BRI terminal. Each action is backed by the key/value map built in its constructor.
 */
sealed class BRIAction private constructor(data: Map<String, JsonElement> = emptyMap()) :
    Action(data) {
    /**
     * Keys written by the subclass constructors and read back by the getters below. Renaming one
     * changes both the request sent and what the getters find.
     */
    companion object {
        const val AMOUNT = "amount"
        const val ACTION = "action"
        const val TRX_ID = "trx_id"
        const val APPROVAL = "approval"
        const val POS_ADDRESS = "pos_address"
        const val METHOD = "method"
        const val TRACE_NUMBER = "trace_number"
        const val REFERENCE_NUMBER = "reference_number"
        const val REFERENCE_ID = "reff_id"
        const val PLAN = "plan"
        const val PERIOD = "periode"
    }

    /**
     * The amount entry is rendered to text and parsed. For example, JsonPrimitive(15000) gives
     * "15000" and so 15000.0. A missing or unparsable entry gives 0.0.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double =
        data[AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0

    /**
     * Returns null both when trx_id is absent and when it holds a JSON null.
     */
    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? =
        data[TRX_ID]?.jsonPrimitive?.contentOrNull

    /**
     * Converts the BRI method string to the generic method. With no method entry, method stays
     * null and the result is the string "null".
     */
    override fun getPaymentMethod(data: Map<String, JsonElement>): String {
        val method: GenericPaymentMethod? = data[METHOD]?.jsonPrimitive?.contentOrNull?.let {
            BRIPaymentMethod.toEnum(it).toPaymentMethod()
        }
        return method.toString()
    }

    /**
     * Passes the whole map to ResponsePaymentMethod, so it can read any key, not only method.
     */
    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String =
        ResponsePaymentMethod.fromRequest(data).value

    /**
     * Only requests that carry an action string yield a terminal action; a missing key gives null.
     */
    override fun getTerminalAction(data: Map<String, JsonElement>): BRITerminalAction? =
        data[ACTION]?.jsonPrimitive?.contentOrNull?.let { BRITerminalAction.toEnum(it) }

    /**
     * Settlement always sends the action and adds method only when one is given.
     */
    data class Settlement(val method: BRIPaymentMethod? = null) :
        BRIAction(
            data = listOfNotNull(
                ACTION to JsonPrimitive(BRITerminalAction.SETTLEMENT.value),
                method?.value?.toJsonPrimitive(METHOD)
            ).toMap()
        )

    /**
     * Parent class of all payment requests.
     *
     * Every payment request carries trx_id, amount and action; method is added only when it has a value.
     */
    sealed class Payment<T : Number>(
        action: BRITerminalAction,
        orderID: String,
        amount: T,
        method: BRIPaymentMethod? = BRIPaymentMethod.INSERT_CARD
    ) : BRIAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(action.value),
            TRX_ID to JsonPrimitive(orderID),
            method?.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    /**
     * Method defaults to INSERT_CARD. Passing null explicitly leaves the method key out of the
     * request.
     */
    data class Sale<T : Number>(
        val orderID: String,
        val amount: T,
        val method: BRIPaymentMethod? = BRIPaymentMethod.INSERT_CARD
    ) : Payment<T>(
        action = BRITerminalAction.SALE,
        orderID = orderID,
        amount = amount,
        method = method
    )

    /**
     * Chooses between two lookups. A QRIS method with no orderID sends CHECK_STATUS keyed by
     * reference_number; any other case sends CHECK_TRX keyed by trx_id. For example, QRIS with
     * orderID "A1" still uses CHECK_TRX and trx_id "A1".
     */
    data class CheckStatus(
        val orderID: String? = null,
        val referenceNumber: String? = null,
        val method: BRIPaymentMethod? = null,
        internal val verification: Boolean = true
    ) : BRIAction(
        data = listOfNotNull(
            ACTION to JsonPrimitive(
                if (method == BRIPaymentMethod.QRIS && orderID == null) BRITerminalAction.CHECK_STATUS.value else BRITerminalAction.CHECK_TRX.value
            ),
            if (method == BRIPaymentMethod.QRIS && orderID == null) REFERENCE_NUMBER to JsonPrimitive(
                referenceNumber
            ) else TRX_ID to JsonPrimitive(orderID),
            method?.value?.toJsonPrimitive(METHOD),
            "verification" to JsonPrimitive(verification)
        ).toMap()
    ) {
        // Exposes the constructor's verification flag, which is also written into the map under
        // "verification".
        override val isNeedVerified: Boolean get() = verification
    }

    /**
     * Method is non-nullable here, so a void always names its method along with the trace number.
     */
    data class Void(val traceNumber: Int, val method: BRIPaymentMethod) : BRIAction(
        data = listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.VOID.value),
            TRACE_NUMBER to JsonPrimitive(traceNumber),
            METHOD to JsonPrimitive(method.value)
        ).toMap()
    )

    /**
     * Reprints the last transaction for the given method. No trace number is sent.
     */
    data class ReprintLast(val method: BRIPaymentMethod) : BRIAction(
        data = listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REPRINT_LAST.value),
            METHOD to JsonPrimitive(method.value)
        ).toMap()
    )

    /**
     * Same shape as Void, but with the reprint action, selecting the receipt by trace number.
     */
    data class ReprintAny(val traceNumber: Int, val method: BRIPaymentMethod) : BRIAction(
        data = listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REPRINT_ANY.value),
            TRACE_NUMBER to JsonPrimitive(traceNumber),
            METHOD to JsonPrimitive(method.value)
        ).toMap()
    )

    /**
     * Installments always send INSERT_CARD as the method, with plan and period written as given
     * under the plan and periode keys.
     */
    data class Installment<T : Number>(
        val orderID: String,
        val amount: T,
        val plan: String,
        val period: String
    ) : BRIAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.INSTALLMENT.value),
            TRX_ID to JsonPrimitive(orderID),
            PLAN to JsonPrimitive(plan),
            PERIOD to JsonPrimitive(period),
            BRIPaymentMethod.INSERT_CARD.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    /**
     * Uses the shared Payment layout with the method fixed to INSERT_CARD, so callers cannot
     * choose one.
     */
    data class Contactless<T : Number>(val orderID: String, val amount: T) :
        Payment<T>(
            action = BRITerminalAction.CONTACTLESS,
            orderID = orderID,
            amount = amount,
            method = BRIPaymentMethod.INSERT_CARD
        )

    /**
     * The map always writes the QRIS method and sends the reference under the reff_id key.
     */
    data class RefundQris(
        val referenceID: String,
        val method: BRIPaymentMethod = BRIPaymentMethod.QRIS
    ) : BRIAction(
        data = listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REFUND_QRIS.value),
            REFERENCE_ID to JsonPrimitive(referenceID),
            BRIPaymentMethod.QRIS.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    /**
     * Card verification carries the same amount, trx_id and INSERT_CARD fields as a sale, under
     * its own action.
     */
    data class CardVerification<T : Number>(
        val orderID: String,
        val amount: T
    ) :
        BRIAction(
            data = listOfNotNull(
                AMOUNT to JsonPrimitive(amount),
                ACTION to JsonPrimitive(BRITerminalAction.CARD_VERIFICATION.value),
                TRX_ID to JsonPrimitive(orderID),
                BRIPaymentMethod.INSERT_CARD.value?.toJsonPrimitive(METHOD)
            ).toMap()
        ) {
        companion object {
            /**
             * Creates a card verification action from the order ID and amount of [payment].
             * A missing order ID becomes an empty string; the amount is converted by [transform].
             */
            fun <T : Number> fromPayment(
                payment: Payment<T>,
                transform: (JsonPrimitive?) -> T
            ): CardVerification<T> = CardVerification(
                orderID = payment.data[TRX_ID]?.jsonPrimitive?.content ?: "",
                amount = transform(payment.data[AMOUNT]?.jsonPrimitive)
            )
        }
    }

    /**
     * Completes an earlier sale. It sends the approval string alongside the order ID and amount,
     * with the method fixed to INSERT_CARD.
     */
    data class SaleCompletion<T : Number>(
        val orderID: String,
        val amount: T,
        val approval: String
    ) : BRIAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.SALE_COMPLETION.value),
            TRX_ID to JsonPrimitive(orderID),
            APPROVAL to JsonPrimitive(approval),
            BRIPaymentMethod.INSERT_CARD.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )
}
