/*
 * Defines the requests sent to the SHC terminal and reads their values back out. Each SHCAction
 * subtype builds a map of string keys to JSON values and passes it to Action; the overrides on
 * SHCAction then pull the amount, order reference, product code and transaction type out of such a
 * map. The key names shared by building and reading are the constants in the companion object. Two
 * helpers format timestamps and make order IDs.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

sealed class SHCAction(data: Map<String, JsonElement> = emptyMap()) : Action(data) {
    /**
     * Parses the element's JSON text as a number, so a numeric primitive 12.5 gives 12.5; a
     * missing key gives 0.0.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double =
        data[AMOUNT]?.toString()?.toDoubleOrNull() ?: .0

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? =
        data[POS_REF_NO]?.jsonPrimitive?.contentOrNull

    override fun getPaymentMethod(data: Map<String, JsonElement>): String =
        data[PRODUCT_CODE]?.jsonPrimitive?.contentOrNull
            ?.let { ProductCode.toEnum(it) }
            ?.toPaymentMethod().toString()

    /**
     * Returns the raw product code string, or an empty string when there is none.
     */
    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String =
        data[PRODUCT_CODE]?.jsonPrimitive?.contentOrNull ?: ""

    // Maps the raw transaction type value back to its SHCTransactionType entry.
    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? =
        data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull?.let { value ->
            SHCTransactionType.entries.firstOrNull { it.value == value }
        }

    /**
     * With no product code, Payment sends the type SALE.
     */
    data class Sale(
        val orderID: String,
        val amount: Double,
        val productCode: ProductCode? = null
    ) : Payment(orderID, amount, productCode)

    /**
     * The invoice number goes under a different key by type: for E_WALLET_VOID or E_WALLET_SALE it
     * becomes TRANSACTION_REF_ID, and for any other type it becomes TRANSACTION_INVOICE.
     */
    data class Void(
        val invoiceNo: String,
        val transactionType: SHCTransactionType
    ) : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(transactionType.value),
            if (transactionType in listOf(SHCTransactionType.E_WALLET_VOID, SHCTransactionType.E_WALLET_SALE)) {
                TRANSACTION_REF_ID to JsonPrimitive(invoiceNo)
            } else {
                TRANSACTION_INVOICE to JsonPrimitive(invoiceNo)
            }
        ).toMap()
    )

    /**
     * An installment sale always carries the EPP_SALE type, whatever other fields are set.
     */
    data class Installment(
        val orderID: String,
        val amount: Double
    ) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.EPP_SALE.value),
            POS_REF_NO to JsonPrimitive(orderID)
        ).toMap()
    )

    data class PreAuthorization(
        val orderID: String,
        val amount: Double
    ) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.PRE_AUTHORIZATION.value),
            POS_REF_NO to JsonPrimitive(orderID)
        ).toMap()
    ) {
        companion object {
            /**
             * Rebuilds a pre-authorization from a payment's map, keeping only its reference and
             * amount; a missing reference becomes an empty string and a missing or non-numeric
             * amount becomes 0.0. Any product code is dropped.
             */
            fun fromPayment(payment: Payment): PreAuthorization {
                val orderID = payment.data[POS_REF_NO]?.jsonPrimitive?.content.orEmpty()
                val amount = payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: .0
                return PreAuthorization(orderID, amount)
            }
        }
    }

    /**
     * Completes an earlier pre-authorization, so it carries that transaction's invoice, RRN and
     * approval code along with the amount and reference.
     */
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

    open class CancelSession : SHCAction(
        listOfNotNull(TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.TERMINATE_SESSION.value)).toMap()
    ) {
        /**
         * Ending a session skips the verification that this flag turns on elsewhere in Action.
         */
        override val isNeedVerified: Boolean
            get() {
                return false
            }
    }

    /**
     * The transaction type comes from the product code's own sale type, falling back to SALE. The
     * product code entry is added only when filtered() and the conversion give a non-null result,
     * because listOfNotNull drops nulls before toMap.
     */
    open class Payment(
        orderID: String,
        amount: Double,
        productCode: ProductCode?
    ) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(
                (productCode?.toTransactionSaleType() ?: SHCTransactionType.SALE).value
            ),
            POS_REF_NO to JsonPrimitive(orderID),
            productCode?.filtered()?.value?.toJsonPrimitive(PRODUCT_CODE)
        ).toMap()
    )

    /**
     * Settlement sends only the transaction type and no amount or reference.
     */
    open class Settlement : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.SETTLEMENT.value),
        ).toMap()
    )

    /**
     * The e-wallet settlement is a separate request that uses its own type value.
     */
    open class SettlementEWallet : SHCAction(
        listOfNotNull(
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.E_WALLET_SETTLEMENT.value),
        ).toMap()
    )

    /**
     * The getters above read these same keys, so renaming one changes both the requests that are
     * built and how their values are read back.
     */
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

/**
 * Formats as year-month-day, a space, then 24-hour time with seconds.
 */
internal fun formatDateTime(dateTime: LocalDateTime): String {
    return dateTime.format(
        LocalDateTime.Format {
            byUnicodePattern("yyyy-MM-dd HH:mm:ss")
        },
    )
}

// Order ID is the current UTC time as yyMMddHHmmss.
internal fun createOrderID(): String {
    // The ID has a resolution of one second, so two calls within the same second return the same
    // ID.
    return Clock.System.now()
        .toLocalDateTime(TimeZone.UTC).format(
            LocalDateTime.Format {
                byUnicodePattern("yyMMddHHmmss")
            },
        )
}
