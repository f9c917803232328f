/*
 * Decodes an Atom terminal JSON reply and converts it to the shared TerminalResult. The detail
 * defaults depend on the shape of Response: an object fills transactionDetail, an array fills
 * settlementDetails, and a primitive fills responseText. toTerminalResult merges transaction and
 * settlement data into one result, and toErrorCode maps the numeric code through AtomErrorCode.
 * The toRaw helpers print either type with prettyJson.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Result returned by the Atom terminal.
 * The detail fields default to what can be decoded from [responseData], depending on its JSON shape.
 */
@Serializable
internal data class AtomTerminalResult(
    @SerialName("appVer") val appVersion: String? = null,
    @SerialName("Code") val code: String? = null,
    @SerialName("Desc") val description: String? = null,
    @SerialName("merchant_transID") val merchantTransID: String? = null,
    @SerialName("tranxType") val transactionType: String? = null,
    @SerialName("Response") val responseData: JsonElement? = null,
    val transactionDetail: TransactionDetail? =
        if (responseData is JsonObject) xenJson.decodeFromJsonElement<TransactionDetail?>(responseData) else null,
    val settlementDetails: List<SettlementDetail>? =
        if (responseData is JsonArray) xenJson.decodeFromJsonElement<List<SettlementDetail>?>(responseData) else null,
    val responseText: String? = (responseData as? JsonPrimitive)?.contentOrNull
) {
    fun toTerminalResult(device: TerminalDevice?): TerminalResult {
        val detail = transactionDetail
        // Only the first settlement entry is used, and an empty or absent list gives null.
        val settlement = settlementDetails?.firstOrNull()

        // Transaction values take priority over settlement ones, so a settlement array alone still
        // supplies the amount and date. For example, a totalAmount of "50000" becomes 50000.0.
        val amount = detail?.totalAmount ?: settlement?.totalAmount
        // The currency is set whenever the amount string is non-null, even if it later fails to
        // parse as a double.
        val currency = if (amount != null) "VND" else null

        // A Code of "200" gives SUCCESS. A null, non-numeric or any other value gives FAILED.
        val isSuccess = code?.toIntOrNull() == 200

        return TerminalResult(
            orderId = merchantTransID,
            terminalId = device?.id,
            terminalReference = detail?.invoiceNo,
            paymentMethod = detail?.cardType,
            amount = amount?.toDoubleOrNull(),
            currency = currency,
            transactionDate = detail?.transDateTime ?: settlement?.transDateTime,
            status = if (isSuccess) Status.SUCCESS else Status.FAILED
        )
    }

    /**
     * A missing or non-numeric code is looked up as 0.
     */
    fun toErrorCode(): ErrorCode? = AtomErrorCode.toErrorCode(code?.toIntOrNull() ?: 0)
}

internal fun AtomTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

internal fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}
