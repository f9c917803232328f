package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger

internal fun toSaleErrorMapper(
    action: BRITerminalAction?,
    code: String,
    info: String,
    message: String?
): ErrorCode {
    XLogger.info("code: $code, info: $info, message: $message")
    // The whole code is matched exactly. "null" below is the literal text, not a Kotlin null.
    return when (code) {
        // NOT_APPLICABLE
        "N/A" -> {
            if (message == "Lakukan settlement purchase") ErrorCode.NEED_DO_SETTLEMENT
            else ErrorCode.NO_DATA_FOUND
        }

        "null" -> {
            if (action === BRITerminalAction.VOID) ErrorCode.VOID_FAILED
            else ErrorCode.UNKNOWN_ERROR
        }

        // SUCCESS
        "00" -> {
            // This is reached only for non-successful results. For a QRIS refund it means the
            // refund already happened; otherwise it is treated as a duplicate.
            if (action === BRITerminalAction.REFUND_QRIS) ErrorCode.REFUNDED
            else ErrorCode.DUPLICATED
        }

        // ERROR
        "-01" -> when {
            // This must stay above the broader "TC - 50 " check, which also matches this text.
            // Otherwise a wrong PIN maps to DECLINED_BY_READER.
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

        else -> ErrorCode.UNKNOWN_ERROR
    }
}

internal const val TC_TRANSACTION_CANCELLED = "TC - Transaksi dibatalkan"

internal fun BriTerminalResult.toError(): ErrorData? {
    val responseCode = this.responseCode ?: return null
    // The response code is split at the first space only. "-01 TC - Timeout x" gives code "-01"
    // and info "TC - Timeout x". Without a space, info is empty.
    val (code, info) = responseCode.split(" ", limit = 2).let {
        (it.firstOrNull() ?: "") to (it.getOrNull(1) ?: "")
    }
    if (this.isSuccess) return null

    // UNPAID status overrides whatever the response code says.
    val errorCode = if (this.status === BriStatus.UNPAID) {
        ErrorCode.PAYMENT_UNPAID
    } else {
        toSaleErrorMapper(this.action, code, info, this.message)
    }
    return errorCode.toError(this.message)
}

public fun Result<BriTerminalResult>.toError(): ErrorData? {
    // The mapped data error takes priority. The Result's own error is used when data is null or
    // maps to no error.
    return this.data?.toError() ?: this.error
}
