/*
 * Models the JSON reply of a simulation operation, with every field nullable and defaulting to
 * null so absent keys still decode, and converts it into a Result. The conversion first checks the
 * error code, and only when that yields nothing builds a successful TerminalResult from the
 * decoded fields.
 */
package co.galnoren.terminal.core.data.response

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response structure returned by simulation operation.
 */
@Serializable
internal data class SimulationResponse(
    val provider: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("terminal_reference") val terminalReference: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    @SerialName("transaction_date") val transactionDate: String? = null,
    val status: String? = null,
    @SerialName("error_code") val errorCode: ErrorCode? = null,
    val message: String? = null
) {
    /**
     * Converts response to Result type.
     * An error code takes precedence; otherwise the result is a successful TerminalResult.
     */
    fun toResult(operation: TerminalOperation): Result<TerminalResult> {
        // Returns early only when errorCode is present and its toResult gives a non-null Result; a
        // null at either step falls through to the success path.
        errorCode?.toResult<TerminalResult>(message)?.let { return it }

        // Copies the fields except provider and fixes status to SUCCESS, so a reply with no
        // error_code and amount 12.5 gives a Success holding 12.5.
        return Result.Success(
            TerminalResult(
                orderId = orderId,
                terminalId = terminalId,
                terminalReference = terminalReference,
                paymentMethod = paymentMethod,
                amount = amount,
                currency = currency,
                transactionDate = transactionDate,
                status = Status.SUCCESS
            )
        )
    }
}
