package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonPrimitive

sealed class BRIAction(
    data: Map<String, JsonElement> = mapOf()
) : Action(data) {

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
     * A string amount fails to parse because toString() keeps its JSON quotes, so it yields 0.0,
     * the same as a missing amount. Only numeric primitives parse, e.g. 15000 gives 15000.0.
     */
    open fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        return data[BRIAction.AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0
    }

    open fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[BRIAction.TRX_ID]?.jsonPrimitive?.contentOrNull
    }

    /**
     * A missing or unmapped method gives the literal string "null", because toString() is called
     * on the nullable result.
     */
    open fun getPaymentMethod(data: Map<String, JsonElement>): String {
        return data[BRIAction.METHOD]?.jsonPrimitive?.contentOrNull
            ?.let { str -> SaleMethod.toEnum(str)?.toPaymentMethod() }.toString()

    }

    open fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        return PaymentMethod.fromRequest(data).value
    }

    /**
     * Returns null when the action is absent or unknown. A non-primitive action element throws
     * instead.
     */
    override fun getTerminalAction(data: Map<String, JsonElement>): BRITerminalAction? {
        return data[BRIAction.ACTION]?.jsonPrimitive?.contentOrNull?.let {
            BRITerminalAction.toEnum(it)
        }
    }

    /**
     * The method entry is added only when the PURCHASE value is non-null.
     */
    data class CardVerification<T : Number> internal constructor(
        val orderID: String,
        val amount: T
    ) : BRIAction(
        listOfNotNull(
            BRIAction.AMOUNT to JsonPrimitive(amount),
            BRIAction.ACTION to JsonPrimitive(BRITerminalAction.CARD_VERIFICATION.value),
            BRIAction.TRX_ID to JsonPrimitive(orderID),
            SaleMethod.PURCHASE.value?.let { it.toJsonPrimitive(BRIAction.METHOD) }
        ).toMap()
    ) {
        companion object {
            /**
             * A missing trx_id becomes an empty string. The transform receives null when amount is
             * absent, so the caller picks the default amount.
             */
            fun <T: Number> fromPayment(payment: Payment<T>, transform: (JsonPrimitive?)->T) : CardVerification<T> {
                return CardVerification(
                    payment.data[BRIAction.TRX_ID]?.jsonPrimitive?.content ?: "",
                    transform(payment.data[BRIAction.AMOUNT]?.jsonPrimitive)
                )
            }
        }
    }

    /**
     * QRIS without an orderID asks for CHECK_STATUS keyed by reference_number. Every other case
     * asks for CHECK_TRX keyed by trx_id. A null id is still sent, as JSON null, because only
     * whole null pairs are dropped.
     */
    data class CheckStatus internal constructor(
        val orderID: String? = null,
        val referenceNumber: String? = null,
        val method: SaleMethod? = null,
        internal val verification: Boolean = true
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(
                if (method == SaleMethod.QRIS && orderID == null) BRITerminalAction.CHECK_STATUS.value else BRITerminalAction.CHECK_TRX.value
            ),
            if (method == SaleMethod.QRIS && orderID == null) REFERENCE_NUMBER to JsonPrimitive(
                referenceNumber
            ) else TRX_ID to JsonPrimitive(orderID),
            method?.value?.let { it.toJsonPrimitive(METHOD) },
            "verification" to JsonPrimitive(verification)
        ).toMap()
    ) {
        // Reports the same flag that is sent under "verification". It defaults to true.
        fun isNeedVerified() : Boolean = verification
    }

    data class Contactless<T : Number> internal constructor(
        val orderID: String,
        val amount: T
    ) : Payment<T>(
        action = BRITerminalAction.CONTACTLESS,
        orderID = orderID,
        amount = amount,
        method = SaleMethod.PURCHASE
    )

    data class Installment<T : Number> internal constructor(
        val orderID: String,
        val amount: T,
        val plan: String,
        val period: String
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.INSTALLMENT.value),
            TRX_ID to JsonPrimitive(orderID),
            PLAN to JsonPrimitive(plan),
            PERIOD to JsonPrimitive(period),
            SaleMethod.PURCHASE.value?.let { it.toJsonPrimitive(METHOD) }
        ).toMap()
    )

    /**
     * Shared payload for Sale and Contactless. A null method, or a method with a null value,
     * leaves out the method key.
     */
    open class Payment<T : Number> internal constructor(
        action: BRITerminalAction,
        orderID: String,
        amount: T,
        method: SaleMethod? = SaleMethod.PURCHASE
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(action.value),
            TRX_ID to JsonPrimitive(orderID),
            method?.value?.let { it.toJsonPrimitive(METHOD) }
        ).toMap()
    )

    data class RefundQris internal constructor(
        val referenceID: String,
        val method: SaleMethod = SaleMethod.QRIS
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REFUND_QRIS.value),
            REFERENCE_ID to JsonPrimitive(referenceID),
            SaleMethod.QRIS.value?.let { it.toJsonPrimitive(METHOD) },
        ).toMap()
    )

    data class Sale<T : Number> internal constructor(
        val orderID: String,
        val amount: T,
        val method: SaleMethod? = SaleMethod.PURCHASE
    ) : Payment<T>(
        action = BRITerminalAction.SALE,
        orderID = orderID,
        amount = amount,
        method = method
    )

    /**
     * With no method, only the action is sent.
     */
    data class Settlement internal constructor(
        val method: SaleMethod? = null
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.SETTLEMENT.value),
            method?.value?.let { it.toJsonPrimitive(METHOD) }
        ).toMap()
    )

    data class SaleCompletion<T : Number> internal constructor(
        val orderID: String,
        val amount: T,
        val approval: String
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.SALE_COMPLETION.value),
            TRX_ID to JsonPrimitive(orderID),
            APPROVAL to JsonPrimitive(approval),
            SaleMethod.PURCHASE.value?.let { it.toJsonPrimitive(METHOD) }
        ).toMap()
    )

    /**
     * The method key is always present here. A null method value is sent as JSON null rather than
     * omitted.
     */
    data class Void internal constructor(
        val traceNumber: Int,
        val method: SaleMethod
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.VOID.value),
            TRACE_NUMBER to JsonPrimitive(traceNumber),
            METHOD to JsonPrimitive(method.value),
        ).toMap()
    )

    data class ReprintAny internal constructor(
        val traceNumber: Int,
        val method: SaleMethod,
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REPRINT_ANY.value),
            TRACE_NUMBER to JsonPrimitive(traceNumber),
            METHOD to JsonPrimitive(method.value),
        ).toMap()
    )

    data class ReprintLast internal constructor(
        val method: SaleMethod,
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REPRINT_LAST.value),
            METHOD to JsonPrimitive(method.value),
        ).toMap()
    )
}
