/*
 * Builds the request data the Atom terminal is sent, as a map of JSON fields keyed by the
 * companion constants, with one nested subclass per transaction type. Each subclass puts its
 * transaction type's value under tranxType and its order ID under merchant_transID. The overrides
 * at the end read the order ID, amount, payment method and terminal action back from that map.
 * Amounts are stored as a string in Payment and as a JSON number in the other types.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ulid.ULID

/**
 * The private constructor means only the nested subclasses can extend this.
 */
abstract class AtomAction private constructor(data: Map<String, JsonElement> = emptyMap()) : Action(data) {
    /**
     * These are the field names in the map that is sent and read back.
     */
    companion object {
        const val AMOUNT = "amount"
        const val TRANSACTION_TYPE = "tranxType"
        const val MERCHANT_TRANSID = "merchant_transID"
        const val NUMBER_OF_COPIES = "numberOfCopies"
        const val INVOICE_NO = "invoiceNo"
    }

    /**
     * Through Payment, a sale sends its amount as a string and asks for one copy.
     */
    data class Sale(
        val orderID: String,
        val amount: Int
    ) : Payment(orderID, amount, AtomTransactionType.SALE)

    /**
     * The amount is a JSON number here, unlike Payment's string, and no copy count is sent.
     */
    data class PreAuthorization(
        val orderID: String,
        val amount: Int
    ) : AtomAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.PREAUTH.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID)
        )
    ) {
        companion object {
            /**
             * A missing order ID becomes an empty string, and a missing or non-integer amount
             * becomes 0.
             */
            internal fun fromPayment(payment: Payment): PreAuthorization {
                return PreAuthorization(
                    orderID = payment.data[MERCHANT_TRANSID]?.jsonPrimitive?.content.orEmpty(),
                    amount = payment.data[AMOUNT]?.jsonPrimitive?.intOrNull ?: 0
                )
            }
        }
    }

    /**
     * A Double amount such as 1000.0 is sent as a JSON number.
     */
    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String
    ) : AtomAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.PRECOMP.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            INVOICE_NO to JsonPrimitive(invoiceNo)
        )
    )

    /**
     * listOfNotNull drops the invoice entry when invoiceNo is null, so the key is left out and not
     * sent as null.
     */
    data class CheckStatus(
        val orderID: String,
        val method: GenericPaymentMethod,
        val invoiceNo: String?
    ) : AtomAction(
        listOfNotNull(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(
                when (method) {
                    /**
                     * QR payments are checked with their own status type. Every other method uses
                     * QUERY.
                     */
                    GenericPaymentMethod.QR -> AtomTransactionType.CHECK_QR_STATUS.value
                    else -> AtomTransactionType.QUERY.value
                }
            ),
            invoiceNo?.let { INVOICE_NO to JsonPrimitive(it) }
        ).toMap()
    )

    /**
     * A null orderID still writes the key, as a JSON null, and reading it back gives a null order
     * ID.
     */
    data class Void(
        val orderID: String?,
        val invoiceNo: String
    ) : AtomAction(
        mapOf(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.VOID.value),
            INVOICE_NO to JsonPrimitive(invoiceNo)
        )
    )

    /**
     * As in Void, a null orderID is sent as a JSON null.
     */
    data class Settlement(val orderID: String?) : AtomAction(
        mapOf(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.SETTLE.value)
        )
    )

    data class PrintReceipt(
        val orderID: String?,
        val invoiceNo: String?
    ) : AtomAction(
        buildMap {
            // Unlike Void, a null orderID leaves the key out.
            orderID?.let { put(MERCHANT_TRANSID, JsonPrimitive(it)) }

            put(
                TRANSACTION_TYPE,
                JsonPrimitive(
                    when (invoiceNo) {
                        // Without an invoice number, the receipt for the last transaction is
                        // printed.
                        null -> AtomTransactionType.PRINT_RECEIPT_LAST_TRANSACTION.value
                        else -> AtomTransactionType.PRINT_RECEIPT.value
                    }
                )
            )

            invoiceNo?.let { put(INVOICE_NO, JsonPrimitive(it)) }
        }
    )

    /**
     * Sent with the SALE type and a numeric amount and no copy count, so its type alone does not
     * tell it apart from a sale.
     */
    data class Installment(
        val orderID: String,
        val amount: Double
    ) : AtomAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.SALE.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID)
        )
    )

    /**
     * The default is evaluated per construction, so two default instances get different IDs and
     * are not equal.
     */
    data class Initialize(val orderID: String? = ULID.nextULID().toString()) :
        AtomAction(
            mapOf(
                MERCHANT_TRANSID to JsonPrimitive(orderID),
                TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.INITIALIZE.value)
            )
        )

    /**
     * Open so Sale can fix the type; the builder passes either SALE or PAYMENT_QR.
     */
    open class Payment(
        orderID: String,
        amount: Int,
        action: AtomTransactionType
    ) : AtomAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount.toString()),
            TRANSACTION_TYPE to JsonPrimitive(action.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            NUMBER_OF_COPIES to JsonPrimitive(1)
        )
    )

    /**
     * Reads the content of a string or number alike, so "40000" and 40000 both give 40000.0;
     * missing or non-numeric gives 0.0.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        return data[AMOUNT]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
    }

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[MERCHANT_TRANSID]?.jsonPrimitive?.contentOrNull
    }

    override fun getPaymentMethod(data: Map<String, JsonElement>): String {
        val paymentMethod = when (getTerminalAction(data)) {
            // QR is returned only for PAYMENT_QR. Unknown or missing types fall back to CARD.
            AtomTransactionType.PAYMENT_QR -> GenericPaymentMethod.QR
            else -> GenericPaymentMethod.CARD
        }

        return paymentMethod.toString()
    }

    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        // Compares the raw type string directly and returns the enum's name, where
        // getPaymentMethod looks the action up first and returns toString().
        var paymentMethod = data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull
            ?.let {
                when (it) {
                    AtomTransactionType.PAYMENT_QR.value -> GenericPaymentMethod.QR
                    else -> GenericPaymentMethod.CARD
                }
            } ?: GenericPaymentMethod.CARD

        return paymentMethod.name
    }

    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        // Matches on each type's value; an unknown value gives null.
        return data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull
            ?.let { transactionType ->
                AtomTransactionType.entries.firstOrNull { it.value == transactionType }
            }
    }
}

/**
 * Formats in 24-hour time with no zone, building a new formatter on every call.
 */
fun formatDateTime(dateTime: LocalDateTime): String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd HH:mm:ss")
    }
    return dateTime.format(formatter)
}
