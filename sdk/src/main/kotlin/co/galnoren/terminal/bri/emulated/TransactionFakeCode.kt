package co.galnoren.terminal.bri.emulated

import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.TC_TRANSACTION_CANCELLED

/**
 * Error scenarios of the emulated BRI terminal ([FakeResponseGenerator]).
 *
 * A request takes the first entry whose [amount] equals its amount, or whose [traceNumber] equals
 * its trace_number (reff_id or reference_number when there is none), and whose [actions] and
 * [methods] hold its action and method (null holds any). [code] is the reply's rc and [message]
 * its msg, in the terminal's own words, so that ErrorMapper reads them as it reads the terminal.
 * NEED_DO_SETTLEMENT and NO_SETTLEMENT are picked by the transaction count, not by amount.
 */
enum class TransactionFakeCode(
    val amount: Number? = null,
    val traceNumber: Int? = null,
    val actions: List<BRITerminalAction>? = null,
    val methods: List<BRIPaymentMethod>? = null,
    val code: String? = null,
    val message: String? = null,
) {
    NEED_DO_SETTLEMENT(code = "N/A", message = "Lakukan settlement purchase"),
    NO_SETTLEMENT(code = "N/A", message = "Tidak ada transaksi untuk settlement"),

    TIMEOUT(amount = 10_408, code = "-01 TC - Timeout transaksi", message = "Transaction timeout"),
    TERMINAL_BUSY(amount = 10_429, message = "EDC Sedang sibuk"),
    TID_NOT_MATCH(amount = 10_403, message = "TID tidak sesuai"),

    DUPLICATED(amount = 10_409, code = "00", message = "Transaksi duplikat"),
    PAYMENT_UNPAID(
        amount = 10_402,
        actions = listOf(BRITerminalAction.SALE, BRITerminalAction.CHECK_STATUS),
        methods = listOf(BRIPaymentMethod.QRIS),
        code = "-01 TC - QRIS belum dibayar",
        message = "Transaksi belum dibayar",
    ),

    WRONG_PIN(amount = 10_055, code = "-01 TC - 50 - Pin Salah", message = "Pin salah"),
    DECLINED(amount = 10_050, code = "-01 TC - 50 Transaksi ditolak", message = "Transaksi ditolak"),
    CHIP_CARD_DETECTED(amount = 10_051, code = "-01 TC - Kartu chip terdeteksi", message = "Gunakan chip"),
    TRANSACTION_FAILED(amount = 10_058, code = "-01 TC - 58 Transaksi tidak diizinkan", message = "Transaksi gagal"),
    CANCELLED(amount = 10_099, code = "-01 $TC_TRANSACTION_CANCELLED", message = "Transaksi dibatalkan"),

    VOID_FAILED(
        traceNumber = 999_999,
        actions = listOf(BRITerminalAction.VOID),
        code = "null",
        message = "Void gagal",
    ),
}
