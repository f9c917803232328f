/*
 * Maps a failed BRI terminal result to ErrorData. It splits the responseCode into a leading code
 * and the remaining info text, then picks an ErrorCode from the status, that code, the info text
 * and the action. The Result extension prefers the error derived from its data and falls back to
 * the Result's own error only when that gives null. toSaleErrorMapper is the shared lookup, called
 * by the BriTerminalResult extension after it rules out success and the UNPAID status.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger

const val TC_TRANSACTION_CANCELLED = "TC - Transaksi dibatalkan"

/**
 * Returns the data's mapped error when data exists and yields one, otherwise the Result's own
 * error, which may also be null.
 */
internal fun Result<BriTerminalResult>.toError(): ErrorData? {
    var result: ErrorData? = null
    this.data?.let { result = it.toError() }
    return result ?: error
}

internal fun BriTerminalResult.toError(): ErrorData? {
    // The split happens on the first space only, so "-01 TC - 50 - Pin Salah" gives code "-01" and
    // info "TC - 50 - Pin Salah". A null responseCode returns null before the success check is
    // made.
    val codes = responseCode?.split(" ", limit = 2) ?: return null
    val code = codes.firstOrNull() ?: ""
    if (isSuccess) return null
    return (when (status) {
        BriStatus.UNPAID -> ErrorCode.PAYMENT_UNPAID
        else -> {
            toSaleErrorMapper(
                action = action,
                code = code,
                info = codes.getOrNull(1) ?: "",
                message = message,
            )
        }
    }).toError(message)
}

internal fun toSaleErrorMapper(action: BRITerminalAction?, code: String, info: String, message: String?): ErrorCode {
    XLogger.info("code: $code, info: $info, message: $message")
    // Codes are compared as whole strings, and the literal text "null" is matched as a code, not
    // as a Kotlin null.
    return when (code) {
        "-01" -> when {
            // Order matters here: the wrong-PIN text also contains the broader "TC - 50 " marker,
            // so it must be tested first or it would become DECLINED_BY_READER. Info that matches
            // nothing also ends as DECLINED_BY_READER.
            info.contains("TC - 50 - Pin Salah") -> ErrorCode.WRONG_PIN
            info.contains("TC - 50 ") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - Timeout ") -> ErrorCode.TIMEOUT
            info.contains("TC - Kartu chip terdeteksi") -> ErrorCode.CHIP_CARD_DETECTED
            info.contains("TC - Proses gagal") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - Kartu tidak didukung") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - Kartu tercabut") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - 58") -> ErrorCode.TRANSACTION_FAILED
            info.contains(TC_TRANSACTION_CANCELLED) -> ErrorCode.CANCELLED
            else -> ErrorCode.DECLINED_BY_READER
        }
        "00" -> {
            // Code 00 on a non-success result means REFUNDED only for a QRIS refund action, and
            // DUPLICATED for every other action.
            if (action == BRITerminalAction.REFUND_QRIS) ErrorCode.REFUNDED else ErrorCode.DUPLICATED
        }
        "N/A" -> {
            // This is an exact match on the whole message, unlike the substring checks used for
            // code -01.
            if (message == "Lakukan settlement purchase")
                ErrorCode.NEED_DO_SETTLEMENT
            else
                ErrorCode.DATA_NOT_FOUND
        }

        "null" -> if (action == BRITerminalAction.VOID) ErrorCode.VOID_FAILED else ErrorCode.UNKNOWN_ERROR
        else -> ErrorCode.UNKNOWN_ERROR
    }
}
