package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Every field is nullable with a null default, so decoding still works when keys are missing.
 * SerialName maps the snake_case keys onto these properties.
 */
@Serializable
internal data class NTTTerminalResult(
    @SerialName("pos_ref_no")
    val posRefNo: String? = null,
    @SerialName("transaction_type")
    val transactionType: NTTTransactionType? = null,
    @SerialName("trade_type")
    val tradeType: NTTPaymentMethod? = null,
    val amount: Double? = null,
    @SerialName("response_code")
    val responseCode: String? = null,
    @SerialName("response_msg")
    val responseMsg: String? = null,
    @SerialName("terminal_id")
    val terminalId: String? = null,
    @SerialName("merchant_id")
    val merchantId: String? = null,
    @SerialName("transaction_id")
    val transactionId: String? = null,
    @SerialName("invoice_no")
    val invoiceNo: String? = null,
    @SerialName("card_no")
    val cardNo: String? = null,
    @SerialName("card_type")
    val cardType: String? = null,
    @SerialName("card_approval_code")
    val cardApprovalCode: String? = null,
    @SerialName("ipp_term")
    val ippTerm: String? = null,
    @SerialName("monthly_due")
    val monthlyDue: Double? = null,
    @SerialName("total_due")
    val totalDue: Double? = null,
    @SerialName("payment_date")
    val paymentDate: String? = null,
) {
    /**
     * Status is SUCCESS only for responseCode "00". A null or any other code gives FAILED, so the
     * status and toErrorCode() always agree on success.
     */
    fun toTerminalResult() = TerminalResult(
        orderId = posRefNo,
        terminalId = terminalId,
        // "<trade type>|<invoice no>": the void and status calls read the trade type from the
        // first piece and the invoice (trace) number from the last.
        terminalReference = if (tradeType == null && invoiceNo == null) null else "${tradeType ?: ""}|${invoiceNo ?: ""}",
        transactionDate = paymentDate,
        // currency is only reported together with an amount
        currency = if (amount != null) "THB" else null,
        amount = amount,
        status = when (responseCode) {
            "00" -> Status.SUCCESS
            else -> Status.FAILED
        },
    )
    /**
     * Only "00" maps to null, so null means success. A missing responseCode falls to UNKNOWN_ERROR
     * rather than null, which matches the FAILED status that toTerminalResult gives it. Several
     * codes share one ErrorCode; any code not listed here becomes UNKNOWN_ERROR.
     */
    fun toErrorCode() = when (responseCode) {
        "00" -> null // success
        "UC" -> ErrorCode.CANCELLED // cancelled
        "TO" -> ErrorCode.TIMEOUT // timeout
        "NA" -> ErrorCode.SERVICE_UNAVAILABLE // service unavailable
        "01", "02", "31" -> ErrorCode.DECLINED_BY_ISSUER // declined by issuer
        "55" -> ErrorCode.WRONG_PIN // wrong pin
        "75" -> ErrorCode.PIN_TRIES_EXCEEDED // pin tries exceeded
        "78", "90" -> ErrorCode.ORIGINAL_TRANSACTION_NOT_FOUND // original transaction not found
        "51" -> ErrorCode.INSUFFICIENT_FUNDS // insufficient funds
        "54" -> ErrorCode.CARD_EXPIRED // card expired
        "80" -> ErrorCode.BAD_BATCH_NUMBER // bad batch number
        "93" -> ErrorCode.ACTION_CANNOT_BE_COMPLETED // action cannot be completed
        "91" -> ErrorCode.ISSUER_INOPERATIVE // issuer inoperative
        "58" -> ErrorCode.TRANSACTION_FAILED // transaction failed
        "41" -> ErrorCode.STOLEN_CARD // stolen card
        "89" -> ErrorCode.TID_NOT_MATCH // tid not match
        "25", "NE" -> ErrorCode.DATA_NOT_FOUND // transaction not found
        "04", "05" -> ErrorCode.DECLINED_BY_READER // card declined
        "94" -> ErrorCode.DUPLICATED // duplicated transaction
        "03", "12", "13", "19", "30" -> ErrorCode.INVALID_REQUEST // invalid request
        "96" -> ErrorCode.INTERNAL_SERVER_ERROR // internal server error
        "14" -> ErrorCode.INVALID_CARD // invalid card
        "92" -> ErrorCode.UNABLE_TO_ROUTE // unable to route
        "77", "95" -> ErrorCode.RECONCILE_ERROR // reconcile error
        "VD" -> ErrorCode.VOID_FAILED // void failed
        "ER" -> ErrorCode.ILLEGAL_PARAMETER // illegal parameter
        else -> ErrorCode.UNKNOWN_ERROR
    }
}

/** Return a prettyJson encoded string for [NTTTerminalResult] type */
internal fun NTTTerminalResult.toRaw(): String {
    // Formatting follows the shared prettyJson settings, as in the TerminalResult overload below.
    return prettyJson.encodeToString(this)
}

/** Return a prettyJson encoded string for [TerminalResult] type */
internal fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

/**
 * Only Status.SUCCESS counts as success. Any other status returns false.
 */
internal fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

