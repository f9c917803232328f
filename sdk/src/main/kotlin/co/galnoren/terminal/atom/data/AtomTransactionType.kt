package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type of transaction for atom
 */
@Serializable
enum class AtomTransactionType(
    val value: String,
    val paymentMethod: GenericPaymentMethod? = null,
) : TerminalAction {
    /**
     * Purchase from the terminal with ITA Integration
     */
    @SerialName("SALE")
    SALE("SALE", paymentMethod = GenericPaymentMethod.CARD),

    /**
     * Purchase from the terminal with QR Code
     */
    @SerialName("KEY_PAYMENT_QR")
    PAYMENT_QR("KEY_PAYMENT_QR", paymentMethod = GenericPaymentMethod.QR),

    /**
     * Check QR transaction status.
     */
    @SerialName("KEY_CHECK_QR_STATUS")
    CHECK_QR_STATUS("KEY_CHECK_QR_STATUS", paymentMethod = GenericPaymentMethod.QR),

    /**
     * Pre-authorization, use for transaction that requires post-authorization (PreComp)
     */
    @SerialName("PREAUTH")
    PREAUTH("PREAUTH", paymentMethod = GenericPaymentMethod.CARD),

    /**
     * Void the transaction
     */
    @SerialName("VOID")
    VOID("VOID"),

    /**
     * Check transaction status. Use query to check if a transaction is "success, failed, unpaid"
     */
    @SerialName("QUERY")
    QUERY("QUERY"),

    /**
     * Post-authorization, refers to Commit original pre auth with terminalReferenceWithoutAbbreviation
     */
    @SerialName("PRECOMP")
    PRECOMP("PRECOMP"),

    /**
     * Initiate terminal, only used in shift start of day, means login terminal
     */
    @SerialName("INITIALIZE")
    INITIALIZE("INITIALIZE"),

    /**
     * Print receipt of last transaction
     */
    @SerialName("PRNT_LAST_TRANX")
    PRINT_RECEIPT_LAST_TRANSACTION("PRNT_LAST_TRANX"),

    /**
     * Print receipt
     */
    @SerialName("PRNT_TRANX")
    PRINT_RECEIPT("PRNT_TRANX"),

    /**
     * Settle the transaction for the day
     */
    @SerialName("SETTLE")
    SETTLE("SETTLE"),
    /**
     * Each value must match the tranxType string sent in requests, because AtomAppToAppLinkService
     * looks up the entry by value to decide between the QR and sale intents.
     */
    ;

    /**
     * Gives the wire value, so string templates produce "KEY_PAYMENT_QR" rather than the constant
     * name PAYMENT_QR.
     */
    override fun toString(): String = value
    /**
     * Null for entries declared without a payment method, such as VOID, QUERY and SETTLE.
     */
    fun toPaymentMethod(): GenericPaymentMethod? = paymentMethod
}
