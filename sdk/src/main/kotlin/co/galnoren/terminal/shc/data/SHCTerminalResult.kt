/*
 * Decodes a payment terminal's JSON response into a flat record and converts it into the SDK's
 * shared TerminalResult and ErrorCode types. Settlement responses and transaction responses fill
 * the same fields, because each of those shared properties accepts either key as an alternative
 * name. toTerminalResult derives the order id, reference, amount, currency, time and status from
 * those fields. toErrorCode turns the response code into an error category, and the toRaw
 * extensions pretty-print either model as JSON.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property is nullable and defaults to null, so any key missing from the response decodes as
 * null rather than failing.
 */
@Serializable
internal data class SHCTerminalResult(
    @SerialName("ResponseCode")
    val responseCode: String? = null,
    @SerialName("ResponseDescription")
    val responseDescription: String? = null,
    @SerialName("TransactionType")
    val transactionType: SHCTransactionType? = null,
    @JsonNames("TransactionAmount", "SettlementAmount")
    val transactionAmount: String? = null,
    @JsonNames("TransactionMID", "SettlementMID")
    val transactionMID: String? = null,
    @JsonNames("TransactionTID", "SettlementTID")
    val transactionTID: String? = null,
    @JsonNames("TransactionSTN", "SettlementSTN")
    val transactionSTN: String? = null,
    @JsonNames("TransactionRRN", "SettlementRRN")
    val transactionRRN: String? = null,
    @JsonNames("TransactionBatchNo", "SettlementBatchNo")
    val transactionBatchNo: String? = null,
    @SerialName("TransactionApplicationLabel")
    val transactionApplicationLabel: String? = null,
    @SerialName("TransactionCardNo")
    val transactionCardNo: String? = null,
    @SerialName("TransactionEntryType")
    val transactionEntryType: String? = null,
    @SerialName("TransactionARQC")
    val transactionARQC: String? = null,
    @SerialName("TransactionTVR")
    val transactionTVR: String? = null,
    @SerialName("TransactionAID")
    val transactionAID: String? = null,
    @SerialName("TransactionCVM")
    val transactionCVM: String? = null,
    @SerialName("TransactionTSI")
    val transactionTSI: String? = null,
    @SerialName("TransactionApprovalCode")
    val transactionApprovalCode: String? = null,
    @SerialName("TransactionInvoice")
    val transactionInvoice: String? = null,
    @SerialName("TransactionSchemeID")
    val transactionSchemeID: String? = null,
    @JsonNames("TransactionDateTime", "SettlementDateTime")
    val transactionDateTime: String? = null,
    @SerialName("TransactionEPP")
    val transactionEPP: String? = null,
    @SerialName("PosReference")
    val posReference: String? = null,
    @SerialName("TransactionRefId")
    val transactionRefId: String? = null,
) {
    // Builds the result from the fields alone, with no outside calls except reading the system
    // clock and time zone for the date offset.
    @OptIn(ExperimentalTime::class)
    fun toTerminalResult(): TerminalResult {
        val referenceId = posReference
        val terminalId = transactionTID
        // eWallet products report their reference in transactionRefId. Pre-authorizations join
        // invoice, RRN and approval code with "|" in that fixed order, with absent parts left
        // empty: invoice "000123", no RRN and approval "A1" give "000123||A1". If all three are
        // absent the result is "||", which is blank once the pipes are removed, so the reference
        // becomes null.
        val referenceNumber = when {
            transactionType?.type == ProductCode.EWALLET -> transactionRefId

            transactionType == SHCTransactionType.PRE_AUTHORIZATION -> listOf(
                transactionInvoice ?: "",
                transactionRRN ?: "",
                transactionApprovalCode ?: ""
            ).joinToString("|").takeIf { it.replace("|", "").isNotBlank() }

            else -> transactionInvoice
        }
        // This is null when the transaction type is absent; otherwise its text is whatever the
        // product code's toString returns.
        val paymentChannel = transactionType?.type?.toString()
        // A value with a space between date and time gets a "T" there, and then the current system
        // zone offset is appended, for example "+08:00". That offset is taken for the present
        // moment, not for the transaction's own time. An absent value becomes an empty string
        // rather than null.
        val transactionTime = transactionDateTime?.replace(" ", "T")
            ?.let { "$it${TimeZone.currentSystemDefault().offsetAt(Clock.System.now())}" }
            ?: ""

        // The currency is set whenever an amount string is present, even if that string does not
        // parse as a number.
        val currencyCode = when (transactionAmount) {
            null -> null
            else -> "MYR"
        }

        // A missing or non-numeric amount becomes null.
        val amount = transactionAmount?.toDoubleOrNull()
        // Only "00" counts as success; a null or any other code gives FAILED.
        val status = when (responseCode) {
            "00" -> Status.SUCCESS
            else -> Status.FAILED
        }

        return TerminalResult(
            orderId = referenceId,
            terminalId = terminalId,
            terminalReference = referenceNumber,
            paymentMethod = paymentChannel,
            amount = amount,
            currency = currencyCode,
            transactionDate = transactionTime,
            status = status,
        )
    }

    // Returns null only for "00". The branches are checked in order and the first match wins. A
    // null code matches none of them and gives UNKNOWN_ERROR, while an empty string is listed and
    // gives ISSUER_INOPERATIVE.
    fun toErrorCode(): ErrorCode? {
        return when (responseCode) {
            "00" -> null
            in setOf(
                "01",
                "02",
                "05",
                "57",
                "58",
                "59",
                "61",
                "62",
                "63",
                "65",
                "70",
                "B1"
            ) -> ErrorCode.DECLINED_BY_ISSUER

            in setOf(
                "04",
                "07",
                "43"
            ) -> ErrorCode.STOLEN_CARD

            "41" -> ErrorCode.STOLEN_CARD
            "51" -> ErrorCode.INSUFFICIENT_FUNDS
            "54" -> ErrorCode.CARD_EXPIRED
            in setOf("14", "25", "56") -> ErrorCode.INVALID_CARD
            "45" -> ErrorCode.INVALID_CARD
            in setOf("03", "12", "13", "15", "24", "76", "78", "89") -> ErrorCode.INVALID_REQUEST
            "30" -> ErrorCode.INVALID_REQUEST
            "E1" -> ErrorCode.ILLEGAL_PARAMETER
            in setOf("08", "55", "71") -> ErrorCode.WRONG_PIN
            in setOf("38", "75") -> ErrorCode.PIN_TRIES_EXCEEDED
            "82" -> ErrorCode.WRONG_PIN
            "88" -> ErrorCode.ENCRYPTION_FAILED

            in setOf(
                "06",
                "22",
                "96",
                "E7"
            ) -> ErrorCode.SERVICE_UNAVAILABLE

            in setOf(
                "31",
                "91",
                "92",
                "93",
                "98",
                ""
            ) -> ErrorCode.ISSUER_INOPERATIVE

            "E6" -> ErrorCode.TIMEOUT
            "SHC005",
            "17"
                -> ErrorCode.CANCELLED

            "E5" -> ErrorCode.CANCELLED
            in setOf("19", "21") -> ErrorCode.TRANSACTION_FAILED
            "94" -> ErrorCode.DUPLICATED

            in setOf(
                "77",
                "95",
                "E4"
            ) -> ErrorCode.RECONCILE_ERROR

            in setOf(
                "79",
                "80",
                "85",
                "E2",
                "E3"
            ) -> ErrorCode.BAD_BATCH_NUMBER

            "SHC001" -> ErrorCode.DATA_NOT_FOUND
            "SHC007" -> ErrorCode.UNSUPPORTED
            else -> ErrorCode.UNKNOWN_ERROR
        }
    }
}

/**
 * Properties declared with JsonNames and no SerialName are written under their Kotlin names, such
 * as "transactionAmount", not under the terminal's keys.
 */
internal fun SHCTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

/**
 * This is true only when status is SUCCESS.
 */
fun TerminalResult.isSuccess(): Boolean {
    return if (status == Status.SUCCESS) {
        true
    } else {
        false
    }
}
