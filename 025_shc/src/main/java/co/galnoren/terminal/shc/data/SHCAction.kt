package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Every subclass builds its data from the key constants below. If a key were repeated, toMap would
 * keep the last pair.
 */
sealed class SHCAction private constructor(data: Map<String, JsonElement> = emptyMap()) : Action(data) {

    data class Void(
        val invoiceNo: String,
        val transactionType: SHCTransactionType,
    ) : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(transactionType.value),
            // E-wallet transactions are referenced by ref id, all others by invoice number
            if (
                transactionType in listOf(
                    SHCTransactionType.E_WALLET_VOID,
                    SHCTransactionType.E_WALLET_SALE
                )
            ) {
                TRANSACTION_REF_ID to JsonPrimitive(invoiceNo)
            } else {
                TRANSACTION_INVOICE to JsonPrimitive(invoiceNo)
            },
        ).toMap()
    )

    data class Installment(val orderID: String, val amount: Double) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.EPP_SALE.value),
            POS_REF_NO to JsonPrimitive(orderID)
        ).toMap()
    )

    data class PreAuthorization(val orderID: String, val amount: Double) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.PRE_AUTHORIZATION.value),
            POS_REF_NO to JsonPrimitive(orderID)
        ).toMap()
    ) {
        companion object {
            /**
             * Rebuilds a pre-authorization from a payment's data. A missing reference becomes ""
             * and a missing or non-numeric amount becomes 0.0.
             */
            fun fromPayment(payment: Payment): PreAuthorization {
                return PreAuthorization(
                    orderID = payment.data[POS_REF_NO]?.jsonPrimitive?.content.orEmpty(),
                    amount = payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: 0.0
                )
            }
        }
    }

    class CancelSession : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.TERMINATE_SESSION.value)
        ).toMap()
    ) {
        /**
         * CancelSession is the only action in this file that returns false here.
         */
        override val isNeedVerified: Boolean
            get() {
                return false
            }
    }

    class Settlement : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.SETTLEMENT.value)
        ).toMap()
    )

    class SettlementEWallet : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.E_WALLET_SETTLEMENT.value)
        ).toMap()
    )

    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String,
        val rrn: String,
        val approvalCode: String
    ) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.SALE_COMPLETE.value),
            POS_REF_NO to JsonPrimitive(orderID),
            TRANSACTION_INVOICE to JsonPrimitive(invoiceNo),
            TRANSACTION_RRN to JsonPrimitive(rrn),
            TRANSACTION_APPROVAL_CODE to JsonPrimitive(approvalCode)
        ).toMap()
    )

    /**
     * Without a product code the type falls back to SALE. The product code entry is dropped by
     * listOfNotNull when filtered() gives no value, so the map may hold only three keys.
     */
    sealed class Payment(
        orderID: String,
        amount: Double,
        productCode: SHCPaymentMethod?
    ) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive((productCode?.toTransactionSaleType() ?: SHCTransactionType.SALE).value),
            POS_REF_NO to JsonPrimitive(orderID),
            productCode?.filtered()?.value?.toJsonPrimitive(PRODUCT_CODE)
        ).toMap()
    )

    data class Sale(
        val orderID: String,
        val amount: Double,
        val productCode: SHCPaymentMethod? = null,
    ) : Payment(orderID = orderID, amount = amount, productCode = productCode)

    fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        // Amounts are stored as number primitives, so the element's text parses directly: 150.5
        // reads back as 150.5. A missing or non-numeric value gives 0.0.
        return data[AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0
    }

    fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[POS_REF_NO]?.jsonPrimitive?.contentOrNull
    }

    fun getPaymentMethod(data: Map<String, JsonElement>): String {
        // A missing or unrecognised product code makes the nullable result print as the text
        // "null", not an empty string.
        return data[PRODUCT_CODE]?.jsonPrimitive?.contentOrNull?.let { SHCPaymentMethod.toEnum(it)?.toPaymentMethod() }
            .toString()
    }

    fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        // Returns the raw product code, or "" when it is absent.
        return data[PRODUCT_CODE]?.jsonPrimitive?.contentOrNull ?: ""
    }

    fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        val value = data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull ?: return null

        // Matches on the wire value. An unknown or missing type gives null rather than a default.
        return SHCTransactionType.entries.firstOrNull { it.value == value }
    }

    companion object {
        const val AMOUNT = "TransactionAmount"
        const val TRANSACTION_TYPE = "TransactionType"
        const val POS_REF_NO = "PosReference"
        const val PRODUCT_CODE = "ProductCode"
        const val TRANSACTION_INVOICE = "TransactionInvoice"
        const val TRANSACTION_REF_ID = "TransactionRefId"
        const val TRANSACTION_RRN = "TransactionRRN"
        const val TRANSACTION_APPROVAL_CODE = "TransactionApprovalCode"
    }
}
