/*
 * Models a payment terminal's JSON transaction response and converts it into the SDK's common
 * TerminalResult. Every field is nullable and defaults to null, so keys missing from the response
 * still deserialize. toTerminalResult reads order_id from additionalParam, which is parsed lazily
 * from a "{key=value, ...}" string by parseStringMapToJson. It also picks QR or CARD and takes the
 * currency from the TerminalCashup provider. toErrorCode and toTerminalResult apply the same rule:
 * only a status of exactly "OK" counts as success.
 */
package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.formatTransactionDateTime
import co.galnoren.terminal.core.util.toLocalDateTime
import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class CashupTerminalResult(
    val status: String? = null,
    val message: String? = null,
    @SerialName("response_code")
    val responseCode: String? = null,
    @SerialName("approval_code")
    val approvalCode: String? = null,
    @SerialName("base_amount")
    val baseAmount: Double? = null,
    @SerialName("tip_amount")
    val tipAmount: Double? = null,
    @SerialName("invoice_num")
    val invoiceNum: String? = null, // Used as the transaction ID
    @SerialName("batch_num")
    val batchNum: String? = null,
    val rrn: String? = null, // reference number
    @JsonNames("midware_timestamp", "timestamp")
    val midwareTimestamp: String? = null,
    @SerialName(value = "merchant_trx_id")
    val merchantTrxId: String? = null,
    @SerialName("device_id")
    val deviceId: String? = null,
    @SerialName(value = "device_user")
    val deviceUser: String? = null,
    @SerialName(value = "additional_param")
    val additionalParam: String? = null, // Parsed to JsonObject
    @SerialName("acquirer_name")
    val acquirerName: String? = null,
    val aid: String? = null,
    @SerialName(value = "application_label")
    val applicationLabel: String? = null,
    @SerialName(value = "batch_group")
    val batchGroup: String? = null,
    @SerialName(value = "bin_result")
    val binResult: String? = null,
    @SerialName(value = "card_expired")
    val cardExpired: String? = null,
    @SerialName(value = "emv_res_len")
    val emvResLen: Int? = null,
    @SerialName(value = "entry_mode")
    val entryMode: String? = null,
    @SerialName(value = "host_date")
    val hostDate: String? = null,
    @SerialName(value = "host_time")
    val hostTime: String? = null,
    @SerialName(value = "is_debit_flag")
    val isDebitFlag: Boolean? = null,
    @SerialName(value = "masked_pan")
    val maskedPan: String? = null,
    val mid: String? = null,
    val tid: String? = null,
    val tc: String? = null,
    val tsi: String? = null,
    val tvr: String? = null,
    @SerialName(value = "print_receipt_address_line_1")
    val printReceiptAddressLine1: String? = null,
    @SerialName(value = "print_receipt_address_line_2")
    val printReceiptAddressLine2: String? = null,
    @SerialName(value = "print_receipt_merchant_name")
    val printReceiptMerchantName: String? = null,
    @SerialName(value = "merchant_id")
    val merchantId: String? = null,
    @SerialName(value = "merchant_name")
    val merchantName: String? = null,
    @SerialName(value = "merchant_address1")
    val merchantAddress1: String? = null,
    @SerialName(value = "merchant_address2")
    val merchantAddress2: String? = null,
    @SerialName(value = "issuer_name")
    val issuerName: String? = null,
    @SerialName(value = "batch_group_id")
    val batchGroupId: Int? = null,
    @SerialName(value = "batch_group_name")
    val batchGroupName: String? = null,
    @SerialName(value = "create_at")
    val createAt: String? = null,
    @SerialName(value = "qr_generated_at")
    val qrGeneratedAt: String?= null,
    @SerialName(value = "qr_pay_app_id")
    val qrPayAppId: String? = null,
    @SerialName(value = "qr_pay_app_name")
    val qrPayAppName: String? = null
) {
    // Parsed once, on first access, and then cached; it stays null when additionalParam is null.
    // For example, "{order_id=A1, note=x}" becomes {"order_id":"A1","note":"x"}.
    val additionalParamObject by lazy {
        additionalParam?.let { parseStringMapToJson(it) }
    }

    // Set at construction from whether qrPayAppName is present; any non-null qrPayAppName marks
    // the payment as QR.
    val paymentMethod: GenericPaymentMethod =
        if (qrPayAppName != null) GenericPaymentMethod.QR else GenericPaymentMethod.CARD

    fun toTerminalResult(terminalDevice: TerminalDevice?): TerminalResult {
        // Yields null when additionalParam is absent or has no order_id key; when present, the
        // value is always a string primitive, as produced by parseStringMapToJson.
        val orderId = additionalParamObject?.get("order_id")?.jsonPrimitive?.contentOrNull
        val deviceId = terminalDevice?.id
        val paymentMethod = paymentMethod.name
        val transactionId = invoiceNum

        // The timestamp text must be numeric, since toLong throws on any other text instead of
        // falling back. Only a null timestamp falls back to the current time in UTC.
        val time: LocalDateTime = midwareTimestamp?.toLong()?.toLocalDateTime()
            ?: Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val timestamp = time.formatTransactionDateTime()

        val providerCurrency = TerminalCashup.terminalProvider.currency
        // Currency is attached only alongside an amount, so a response without base_amount yields
        // neither.
        val currency = if (baseAmount != null) providerCurrency else null

        val amount = baseAmount
        // This is a case-sensitive match, so "ok" or a null status becomes FAILED.
        val status = if (status == "OK") Status.SUCCESS else Status.FAILED

        return TerminalResult(
            orderId = orderId,
            terminalId = deviceId,
            terminalReference = transactionId,
            paymentMethod = paymentMethod,
            amount = amount,
            currency = currency,
            transactionDate = timestamp,
            status = status
        )
    }

    fun toErrorCode(): ErrorCode? {
        // Success is detected the same way as in toTerminalResult, so a SUCCESS result never
        // carries an error code.
        if (status == "OK") return null
        return ErrorCode.TRANSACTION_FAILED
    }

    /**
     * Parses a "{key=value, key=value}" string into a JsonObject with string values.
     */
    fun parseStringMapToJson(input: String): JsonObject {
        // removeSurrounding strips the braces only when both are present; a string with just one
        // brace keeps it, and it ends up in the first key or last value.
        val cleanContent = input.trim().removeSurrounding("{", "}")

        return buildJsonObject {
            // Pairs must be separated by a comma followed by a space. In "{a=1,b=2}" the key is a
            // and the value is "1,b=2", while a value that itself contains ", " gets cut into
            // separate pairs.
            cleanContent.split(", ").forEach { pair ->
                // limit = 2 ensures that if a value contains "=", it's not split accidentally.
                val parts = pair.split("=", limit = 2)

                // Pieces without "=" are dropped, so empty input gives an empty object. A repeated
                // key keeps its last value, because put replaces earlier entries.
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val value = parts[1].trim()

                    // All values from this format are strings.
                    put(key, JsonPrimitive(value))
                }
            }
        }
    }
}
