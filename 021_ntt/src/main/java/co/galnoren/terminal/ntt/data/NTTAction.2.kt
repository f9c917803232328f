package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

sealed class NTTAction(
    data: Map<String, JsonElement> = emptyMap()
) : Action(data) {
    companion object {
        const val AMOUNT = "amount"
        const val TRANSACTION_TYPE = "transaction_type"
        const val POS_REF_NO = "pos_ref_no"
        const val TRADE_TYPE = "trade_type"
        const val INVOICE_NO = "invoice_no"
        const val SERVICE_TYPE = "service_type"
    }

    /**
     * Null trade or service types are left out of the map. The trade type is sent by its value,
     * the service type by its enum name.
     */
    open class Payment(
        orderID: String,
        amount: Double,
        tradeType: TradeType?,
        serviceType: ServiceType?
    ) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive("SALE"),
            POS_REF_NO to JsonPrimitive(orderID),
            tradeType?.value?.let { toJsonPrimitive(it, TRADE_TYPE) },
            serviceType?.name?.let { toJsonPrimitive(it, SERVICE_TYPE) }
        ).toMap()
    )

    data class Sale(
        val orderID: String,
        val amount: Double,
        val tradeType: TradeType? = null,
        val serviceType: ServiceType?
    ) : Payment(orderID, amount, tradeType, serviceType)

    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String,
        val tradeType: TradeType = TradeType.CARD
    ) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PRECOMP.value),
            POS_REF_NO to JsonPrimitive(orderID),
            INVOICE_NO to JsonPrimitive(invoiceNo),
            toJsonPrimitive(tradeType.value, TRADE_TYPE)
        ).toMap()
    )

    data class PreAuthorization(
        val orderID: String,
        val tradeType: TradeType,
        val amount: Double
    ) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PREAUTH.value),
            POS_REF_NO to JsonPrimitive(orderID),
            toJsonPrimitive(tradeType.value, TRADE_TYPE)
        ).toMap()
    ) {

        companion object {
            /**
             * Missing fields fall back to an empty order ID, 0.00 and CARD. The service type is
             * not carried over.
             */
            fun fromPayment(payment: Payment): PreAuthorization {
                val orderId = payment.data[POS_REF_NO]?.jsonPrimitive?.content ?: ""
                val amount = payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: 0.00
                val tradeType = payment.data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: ""
                return PreAuthorization(orderId, TradeType.toEnum(tradeType) ?: TradeType.CARD, amount)
            }
        }

    }

    /**
     * Instalments go out as a SALE whose trade type is MULTIIPP.
     */
    data class Installment(
        val orderID: String,
        val amount: Double
    ) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.SALE.value),
            POS_REF_NO to JsonPrimitive(orderID),
            toJsonPrimitive(TradeType.MULTIIPP.value, TRADE_TYPE)
        ).toMap()
    )

    data class CheckStatus(
        val orderID: String,
        val invoiceNo: String?,
        val tradeType: TradeType = TradeType.CARD
    ) : NTTAction(
        listOfNotNull(
            POS_REF_NO to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.QUERY.value),
            invoiceNo?.let { INVOICE_NO to JsonPrimitive(it) },
            toJsonPrimitive(tradeType.value, TRADE_TYPE)
        ).toMap()
    )

    /**
     * A null orderID still writes the key, as JSON null, which getTransactionOrderID reads back as
     * null.
     */
    data class Void(val orderID: String?, val invoiceNo: String, val tradeType: TradeType) : NTTAction(
        listOfNotNull(
            POS_REF_NO to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.VOID.value),
            INVOICE_NO to JsonPrimitive(invoiceNo),
            TRADE_TYPE to JsonPrimitive(tradeType.value)
        ).toMap()
    )

    open fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        // A numeric amount prints bare and parses back (150.0 gives 150.0). A string amount prints
        // with its quotes, fails to parse and falls to 0.00.
        return data[AMOUNT]?.toString()?.toDoubleOrNull()
            ?: 0.00
    }

    open fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[POS_REF_NO]?.jsonPrimitive?.contentOrNull
    }

    open fun getPaymentMethod(data: Map<String, JsonElement>): String {
        val tradeType = TradeType.toEnum(getServicePaymentMethod(data))
        // An unknown trade type gives the text "null" here, not a null value.
        return tradeType?.toPaymentMethod().toString()
    }

    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        // A missing trade type reads as CARD.
        return data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: TradeType.CARD.value
    }

    /**
     * Returns null when the type is absent or matches no entry.
     */
    open fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        val transactionType = data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull
        return NTTTransactionType.entries
            .firstOrNull { it.value == transactionType }
    }
}
