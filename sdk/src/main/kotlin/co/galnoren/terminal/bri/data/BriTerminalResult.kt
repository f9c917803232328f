/*
 * Turns a BRI terminal's JSON response, read by kotlinx.serialization from snake_case keys into
 * nullable mutable fields, into the shared TerminalResult model. toTerminalResult derives each
 * output field from these values. Settlement responses carry no reference, amount or currency. The
 * status and the date offset both depend on the action and method fields. A missing
 * transactionDate becomes an empty string.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.addDeviceOffset
import co.galnoren.terminal.core.util.toDateWithT
import co.galnoren.terminal.core.util.XLogger
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the JSON deserialize without error.
 */
@Serializable
data class BriTerminalResult(
    @SerialName("acq_mid") @JvmField var acqMid: String? = null,
    @SerialName("acq_tid") @JvmField var acqTid: String? = null,
    @SerialName("action") @JvmField var action: BRITerminalAction? = null,
    @SerialName("amount") @JvmField var amount: String? = null,
    @SerialName("approval") @JvmField var approval: String? = null,
    @SerialName("batch_number") @JvmField var batchNumber: String? = null,
    @SerialName("card_category") @JvmField var cardCategory: String? = null,
    @SerialName("card_name") @JvmField var cardName: String? = null,
    @SerialName("card_type") @JvmField var cardType: String? = null,
    @SerialName("edc_address") @JvmField var edcAddress: String? = null,
    @SerialName("is_credit") @JvmField var isCredit: String? = null,
    @SerialName("is_off_us") @JvmField var isOffUs: String? = null,
    @SerialName("method") @JvmField var method: ResponsePaymentMethod? = null,
    @SerialName("msg") @JvmField var message: String? = null,
    @SerialName("pan") @JvmField var pan: String? = null,
    @SerialName("reff_id") @JvmField var referenceID: String? = null,
    @SerialName("periode") @JvmField var period: String? = null,
    @SerialName("plan") @JvmField var plan: String? = null,
    @SerialName("pos_address") @JvmField var posAddress: String? = null,
    @SerialName("rc") @JvmField var responseCode: String? = null,
    @SerialName("reference_number") @JvmField var referenceNumber: String? = null,
    @SerialName("status") @JvmField var status: BriStatus? = null,
    @SerialName("trace_number") @JvmField var traceNumber: String? = null,
    @SerialName("transaction_date") @JvmField var transactionDate: String? = null,
    @SerialName("trx_id") @JvmField var transactionID: String? = null,
) {
    // Builds a new TerminalResult on each call and leaves this object's fields unchanged.
    fun toTerminalResult() = TerminalResult(
        orderId = transactionID,
        terminalId = acqTid,
        terminalReference = if (action != BRITerminalAction.SETTLEMENT) {
            // String templates print null as the text "null", so a trace of 000123 with a null
            // approval gives "000123|null".
            if (method == ResponsePaymentMethod.QRIS) {
                "$referenceID|$referenceNumber"
            } else {
                "$traceNumber|$approval"
            }
        } else {
            null
        },
        paymentMethod = method?.toPaymentMethod()?.toString(),
        amount = if (action != BRITerminalAction.SETTLEMENT) amount?.toDoubleOrNull() else null,
        currency = if (action != BRITerminalAction.SETTLEMENT) "IDR" else null,
        transactionDate = transactionDate?.let { date ->
            date.toDateWithT().let {
                // The offset chosen below depends on both action and method, which is why the log
                // records them together.
                XLogger.debug("[transactionDate] $action $method")
                if (action in listOf(BRITerminalAction.SALE, BRITerminalAction.CONTACTLESS)) {
                    // This compares the string values of two different enums; a match appends a
                    // fixed +07:00 suffix instead of the device offset.
                    if (method?.value == BRIPaymentMethod.INSERT_CARD.value) {
                        "$it+07:00"
                    } else {
                        it.addDeviceOffset()
                    }
                } else {
                    // Every other action, including settlement, takes the device offset.
                    it.addDeviceOffset()
                }
            }
        } ?: "",
        status = when (status) {
            BriStatus.SUCCESS, BriStatus.REFUND, BriStatus.PAID -> {
                // A success-like status becomes FAILED when a real method is reported but batch,
                // approval and reference ID all equal "N/A". For example, QRIS with all three
                // "N/A" fails, while a method of NA or null still succeeds.
                if (method !in listOf(ResponsePaymentMethod.NA, null) && listOf(batchNumber, approval, referenceID).all { it == "N/A" }) {
                    Status.FAILED
                } else {
                    Status.SUCCESS
                }
            }
            // A null or unlisted status falls through to UNKNOWN.
            BriStatus.UNPAID, BriStatus.FAILED, BriStatus.NOT_FOUND -> Status.FAILED
            else -> Status.UNKNOWN
        },
    )
}
