package co.galnoren.terminal.ntt.emulated

import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.NTTTransactionType

/**
 * Errors the emulated NTT EDC gives. [FakeResponseGenerator] picks the first entry whose [amount]
 * equals the request's amount or whose [traceNumber] equals its invoice_no, for the listed
 * [actions] and [methods] (null: any), and answers with the NTT [code] and [message].
 */
enum class TransactionFakeCode(
    val amount: Number?,
    val traceNumber: Any?,
    val actions: List<NTTTransactionType>?,
    val methods: List<NTTPaymentMethod>?,
    val code: String,
    val message: String?,
) {
    /** Answered after 20 seconds. */
    TIMEOUT(408, "000408", null, null, "TO", "TIMEOUT"),

    /** Answered with no terminal result. */
    TERMINAL_BUSY(409, "000409", null, null, "NA", "TERMINAL BUSY"),

    /** Answered with no terminal result. */
    TID_NOT_MATCH(489, "000489", null, null, "89", "TID NOT MATCH"),

    /** Also given to the sale after more than 5 counted transactions. */
    NEED_DO_SETTLEMENT(495, "000495", listOf(NTTTransactionType.SALE), null, "95", "PLEASE SETTLE BATCH"),
}
