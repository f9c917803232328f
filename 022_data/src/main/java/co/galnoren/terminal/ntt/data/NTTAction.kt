package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The private constructor limits subclasses to the nested action types.
 */
abstract class NTTAction private constructor(data: Map<String, JsonElement> = emptyMap()) :
    Action(data) {
    companion object {
        const val AMOUNT = "amount"
        const val TRANSACTION_TYPE = "transaction_type"
        const val POS_REF_NO = "pos_ref_no"
        const val TRADE_TYPE = "trade_type"
        const val INVOICE_NO = "invoice_no"
        const val SERVICE_TYPE = "service_type"
    }

    open fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        // A string primitive prints with its quotes, so "12.5" sent as text reads as 0.0. Only a
        // numeric primitive parses. A missing or unparsable amount also gives 0.0.
        return data[AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0
    }

    open fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[POS_REF_NO]?.jsonPrimitive?.contentOrNull
    }

    open fun getPaymentMethod(data: Map<String, JsonElement>): String {
        val servicePaymentMethod = getServicePaymentMethod(data)
        // If the trade type matches no NTTPaymentMethod, the result is the text "null", not a null
        // reference.
        return NTTPaymentMethod.toEnum(servicePaymentMethod)?.toPaymentMethod().toString()
    }

    open fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        return data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: NTTPaymentMethod.CARD.value
    }

    open fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        // Returns null when transaction_type is absent or matches no NTTTransactionType.
        return data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull?.let { method ->
            NTTTransactionType.entries.find { it.value == method }
        }
    }

    /* ---------- Actions ---------- */
    data class Sale(
        val orderID: String,
        val amount: Double,
        val tradeType: NTTPaymentMethod? = null,
        val serviceType: ServiceType?,
    ) : Payment(orderID = orderID, amount = amount, tradeType = tradeType, serviceType = serviceType)

    data class Void(val orderID: String?, val invoiceNo: String, val tradeType: NTTPaymentMethod) :
        NTTAction(
            data = listOfNotNull(
                POS_REF_NO to JsonPrimitive(orderID),
                TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.VOID.value),
                INVOICE_NO to JsonPrimitive(invoiceNo),
                TRADE_TYPE to JsonPrimitive(tradeType.value),
            ).toMap()
        )

    data class PreAuthorization(
        val orderID: String,
        val tradeType: NTTPaymentMethod,
        val amount: Double,
    ) : NTTAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PREAUTH.value),
            POS_REF_NO to JsonPrimitive(orderID),
            tradeType.value.toJsonPrimitive(TRADE_TYPE),
        ).toMap()
    ) {
        companion object {
            fun fromPayment(payment: Payment): PreAuthorization {
                val orderID = payment.data[POS_REF_NO]?.jsonPrimitive?.content
                // doubleOrNull parses the content, so both numeric and quoted amounts are read
                // here. A missing amount becomes 0.0.
                val amount = payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: 0.0
                val tradeType = payment.data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull

                return PreAuthorization(
                    orderID = orderID ?: "",
                    amount = amount,
                    tradeType = NTTPaymentMethod.toEnum(tradeType ?: "") ?: NTTPaymentMethod.CARD
                )
            }
        }
    }

    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String,
        val tradeType: NTTPaymentMethod = NTTPaymentMethod.CARD,
    ) : NTTAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PRECOMP.value),
            POS_REF_NO to JsonPrimitive(orderID),
            INVOICE_NO to JsonPrimitive(invoiceNo),
            tradeType.value.toJsonPrimitive(TRADE_TYPE),
        ).toMap()
    )

    data class Installment(
        val orderID: String,
        val amount: Double,
    ) : NTTAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.SALE.value),
            POS_REF_NO to JsonPrimitive(orderID),
            NTTPaymentMethod.MULTIIPP.value.toJsonPrimitive(TRADE_TYPE)
        ).toMap()
    )

    data class CheckStatus(
        val orderID: String,
        val invoiceNo: String?,
        val tradeType: NTTPaymentMethod = NTTPaymentMethod.CARD,
    ) : NTTAction(
        data = listOfNotNull(
            POS_REF_NO to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.QUERY.value),
            invoiceNo?.let { INVOICE_NO to JsonPrimitive(it) },
            tradeType.value.toJsonPrimitive(TRADE_TYPE),
        ).toMap()
    )

    sealed class Payment(
        orderID: String,
        amount: Double,
        tradeType: NTTPaymentMethod?,
        serviceType:ServiceType?
    ) : NTTAction(
        data = listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive("SALE"),
            POS_REF_NO to JsonPrimitive(orderID),
            tradeType?.value?.let { it.toJsonPrimitive(TRADE_TYPE) },
            serviceType?.name?.let{ it.toJsonPrimitive(SERVICE_TYPE) }
        ).toMap()
    )
}
