package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.XLogger
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class BriTerminalResult(
    @JvmField @SerialName("acq_mid") var acqMid: String? = null,
    @JvmField @SerialName("acq_tid") var acqTid: String? = null,
    @JvmField @SerialName("action") var action: BRITerminalAction? = null,
    @JvmField @SerialName("amount") var amount: String? = null,
    @JvmField @SerialName("approval") var approval: String? = null,
    @JvmField @SerialName("batch_number") var batchNumber: String? = null,
    @JvmField @SerialName("card_category") var cardCategory: String? = null,
    @JvmField @SerialName("card_name") var cardName: String? = null,
    @JvmField @SerialName("card_type") var cardType: String? = null,
    @JvmField @SerialName("edc_address") var edcAddress: String? = null,
    @JvmField @SerialName("is_credit") var isCredit: String? = null,
    @JvmField @SerialName("is_off_us") var isOffUs: String? = null,
    @JvmField @SerialName("method") var method: SaleMethod? = null,
    @JvmField @SerialName("msg") var message: String? = null,
    @JvmField @SerialName("pan") var pan: String? = null,
    @JvmField @SerialName("reff_id") var referenceID: String? = null,
    @JvmField @SerialName("periode") var period: String? = null,
    @JvmField @SerialName("plan") var plan: String? = null,
    @JvmField @SerialName("pos_address") var posAddress: String? = null,
    @JvmField @SerialName("rc") var responseCode: String? = null,
    @JvmField @SerialName("reference_number") var referenceNumber: String? = null,
    @JvmField @SerialName("status") var status: BriStatus? = null,
    @JvmField @SerialName("trace_number") var traceNumber: String? = null,
    @JvmField @SerialName("transaction_date") var transactionDate: String? = null,
    @JvmField @SerialName("trx_id") var transactionID: String? = null,
) {
    fun toTerminalResult(): TerminalResult {
        // Settlement results carry no auth code, amount or currency; those three become null
        // whenever the action is SETTLEMENT.
        return TerminalResult(
            transactionID = transactionID,
            acqTid = acqTid,
            authCode = when (method) {
                // QRIS sales join reference ID and reference number; other methods join trace
                // number and approval. A null part is written as the text "null".
                SaleMethod.QRIS -> "$referenceID|$referenceNumber"
                else -> "$traceNumber|$approval"
            }.takeIf { action != BRITerminalAction.SETTLEMENT },
            paymentMethod = method?.toPaymentMethod()?.toString(),
            amount = amount?.toDoubleOrNull().takeIf { action != BRITerminalAction.SETTLEMENT },
            currency = "IDR".takeIf { action != BRITerminalAction.SETTLEMENT },
            transactionDate = transactionDate?.replace(" ", "T")?.let {
                XLogger.debug("[transactionDate] $action $method")
                // Card purchases via SALE or CONTACTLESS always get a fixed +07:00 offset. Every
                // other case takes the device's current offset at conversion time, not the offset
                // at the transaction time.
                val offset = if (action in listOf(BRITerminalAction.SALE, BRITerminalAction.CONTACTLESS) && method?.value == SaleMethod.PURCHASE.value) {
                    "+07:00"
                } else {
                    TimeZone.currentSystemDefault().offsetAt(Clock.System.now())
                }
                "$it$offset"
            }.orEmpty(),
            status = when (status) {
                BriStatus.FAILED, BriStatus.UNPAID, BriStatus.NOT_FOUND -> Status.FAILED
                BriStatus.SUCCESS, BriStatus.REFUND, BriStatus.PAID -> {
                    // A sale with a known method but no batch, approval or reference data is treated as failed
                    if (method !in listOf(SaleMethod.NA, null) && listOf(batchNumber, approval, referenceID).all { it == "N/A" }) {
                        Status.FAILED
                    } else {
                        Status.SUCCESS
                    }
                }
                // A missing status maps to UNKNOWN, the same as an explicit UNKNOWN.
                BriStatus.UNKNOWN, null -> Status.UNKNOWN
            }
        )
    }
}
