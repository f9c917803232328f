/*
 * Simulates BRI terminal replies from a request payload, after an artificial wait, so callers can
 * run without a real terminal. `generate` turns whatever `generateRaw` returns into JSON.
 * `generateRaw` reads the request fields, picks a `TransactionFakeCode` scenario from the action,
 * amount, reference numbers and method, sleeps, and then either returns a bare `ErrorCode` result
 * or builds a full `BriTerminalResult` through `createMockResult`. A single counter on the object,
 * shared by every call, tracks successful sale-like requests, and a settlement clears it, which
 * drives the settlement scenarios.
 */
package co.galnoren.terminal.bri.emulated

import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.BRITerminalAction.CHECK_STATUS
import co.galnoren.terminal.bri.data.BRITerminalAction.CONTACTLESS
import co.galnoren.terminal.bri.data.BRITerminalAction.INSTALLMENT
import co.galnoren.terminal.bri.data.BRITerminalAction.REFUND_QRIS
import co.galnoren.terminal.bri.data.BRITerminalAction.REPRINT_ANY
import co.galnoren.terminal.bri.data.BRITerminalAction.REPRINT_LAST
import co.galnoren.terminal.bri.data.BRITerminalAction.SALE
import co.galnoren.terminal.bri.data.BRITerminalAction.SETTLEMENT
import co.galnoren.terminal.bri.data.BRITerminalAction.UNKNOWN
import co.galnoren.terminal.bri.data.BRITerminalAction.VOID
import co.galnoren.terminal.bri.data.BriStatus
import co.galnoren.terminal.bri.data.BriTerminalResult
import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.BRIPaymentMethod.BRIZZI
import co.galnoren.terminal.bri.data.BRIPaymentMethod.INSERT_CARD
import co.galnoren.terminal.bri.data.BRIPaymentMethod.QRIS
import co.galnoren.terminal.bri.data.ResponsePaymentMethod
import co.galnoren.terminal.bri.data.toError
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import co.galnoren.terminal.core.util.xenJson
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fake response generator for BRI terminal actions in emulated mode.
 *
 * Returns full [BriTerminalResult] objects, or their encoded JSON form.
 *
 * IP address scenarios:
 * - IP is `4.0.0.4` → pending then error (WebSocket failure)
 * - Otherwise → random wait between 5-15 seconds (20 seconds for a timeout)
 */
object FakeResponseGenerator : BaseFakeResponseGenerator() {

    /**
     * Counts successful SALE, CONTACTLESS and INSTALLMENT requests since the last settlement; it
     * lives on the singleton, so every caller of this object shares it.
     */
    private var transactionCount = 0

    /** Raw JSON entry point required by [BaseFakeResponseGenerator]. */
    override suspend fun generate(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>,
    ): Result<JsonElement> = generateRaw(tid, ipaddress, payload).map { it?.let(::encodeResult) }

    /** Typed entry point, used by the typed SDK API. */
    suspend fun generateRaw(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>,
    ): Result<BriTerminalResult> {
        // Each field is read as a string primitive and becomes null when the key is absent or
        // holds JSON null, so missing fields fall back to "N/A" or similar defaults further down.
        val trxID = payload["trx_id"]?.jsonPrimitive?.contentOrNull
        val plan = payload["plan"]?.jsonPrimitive?.contentOrNull
        val period = payload["periode"]?.jsonPrimitive?.contentOrNull
        val posAddress = payload["pos_address"]?.jsonPrimitive?.contentOrNull
        val traceNumber = payload["trace_number"]?.jsonPrimitive?.contentOrNull
        val reffID = payload["reff_id"]?.jsonPrimitive?.contentOrNull
        val refNumber = payload["reference_number"]?.jsonPrimitive?.contentOrNull

        // A payload action matching no entry leaves `action` null; the scenario matching then
        // treats it as fitting any code, and the result reports UNKNOWN.
        val action = BRITerminalAction.entries.find {
            it.value == payload["action"]?.jsonPrimitive?.contentOrNull
        }

        // Refunds and status checks ignore the payload amount and always use 1000, so only codes
        // with that amount can match them by amount.
        val amount: Number? = if (action in listOf(REFUND_QRIS, CHECK_STATUS)) {
            1000
        } else {
            // Integer parsing is tried before double so that "1500" stays an Int and later prints
            // as "1500" rather than "1500.0", while "1500.5" still parses as a Double.
            payload["amount"]?.jsonPrimitive?.intOrNull
                ?: payload["amount"]?.jsonPrimitive?.doubleOrNull
        }

        // An unmatched or absent method stays null here and becomes NONE when the result is built.
        val method = BRIPaymentMethod.entries.find {
            it.value == payload["method"]?.jsonPrimitive?.contentOrNull
        }

        // Even if the method is not supported, we don't validate it here

        // Scenario: WebSocket failure (pending → error)
        if (ipaddress == "4.0.0.4") {
            // This branch exits before the scenario choice and before the counter changes, so the
            // connection-failure IP never affects transactionCount.
            delay(20000L)
            return ErrorCode.UNKNOWN_ERROR.toResult("Failed to connect to the WebSocket")
        }

        // Determine if this request should produce an error after the delay.
        val code: TransactionFakeCode? = when {
            // With a counter above 5, the seventh sale-like request after a settlement gets this
            // code, because six successes bring the count to 6. Error paths do not increment the
            // counter, so every later sale-like request keeps failing until a settlement runs.
            transactionCount > 5 && action in listOf(SALE, CONTACTLESS, INSTALLMENT) -> TransactionFakeCode.NEED_DO_SETTLEMENT

            // A settlement with nothing counted gets NO_SETTLEMENT, which later still goes down
            // the success path.
            action == SETTLEMENT && transactionCount == 0 -> TransactionFakeCode.NO_SETTLEMENT

            else -> {
                // Trace number wins over reff_id, which wins over reference_number, and only the
                // first non-null one is compared with a code's traceNumber.
                val matchNumber = traceNumber ?: reffID ?: refNumber
                TransactionFakeCode.entries.firstOrNull { code ->
                    val matchAmount = amount?.let { code.amount?.toDouble() == it.toDouble() }
                        ?: false
                    val matchNum = matchNumber?.let { code.traceNumber.toString() == it }
                        ?: false
                    // When the code's `actions` or `methods` list is null, the inner `let` yields
                    // null and the elvis turns it into true, so such a code accepts any action or
                    // method. A code still needs an amount or number match, and the first entry in
                    // declaration order that fits wins.
                    val matchAction = action?.let {
                        code.actions?.contains(it)
                    } ?: true
                    val matchMethod = method?.let {
                        code.methods?.contains(it)
                    } ?: true

                    (matchAmount || matchNum) && matchAction && matchMethod
                }
            }
        }

        // Fixed 20s for timeout, random 5-15s for every other branch.
        if (code == TransactionFakeCode.TIMEOUT) {
            delay(20000L)
        } else {
            // The random bound is exclusive, so the wait ranges from 5000 ms up to just under
            // 15000 ms.
            delay(5000L + Random.nextLong(0L, 10000L))
        }

        // Produce a response based on the error decision
        when (code) {
            // These two codes return only an ErrorCode result with no terminal body.
            TransactionFakeCode.TERMINAL_BUSY -> {
                return ErrorCode.TERMINAL_BUSY.toResult("Error occurred when receiving data")
            }
            TransactionFakeCode.TID_NOT_MATCH -> {
                return ErrorCode.TID_NOT_MATCH.toResult(
                    "The TID that was set doesn't match the actual TID",
                )
            }
            else -> {}
        }

        // Any other picked code builds a result carrying that code's response code and message,
        // and the counter stays untouched. NO_SETTLEMENT is excluded here and continues to the
        // success return.
        if (code !in listOf(null, TransactionFakeCode.NO_SETTLEMENT)) {
            val errorResult = createMockResult(
                tid = tid,
                trxId = trxID,
                action = action ?: BRITerminalAction.UNKNOWN,
                amount = amount ?: "N/A",
                method = method ?: BRIPaymentMethod.NONE,
                ipAddress = ipaddress,
                posAddress = posAddress,
                code = code,
                period = period ?: "N/A",
                plan = plan ?: "N/A",
                refNumber = refNumber,
                reffID = reffID,
            )
            // `toError` decides from the built result whether it counts as an error, so a code
            // such as DUPLICATED can still come back as Result.Success.
            val error = errorResult.toError()
            return if (error != null) Result.Error(errorResult, error) else Result.Success(errorResult)
        }

        // Increment successful transactions count
        if (action in listOf(SALE, CONTACTLESS, INSTALLMENT)) transactionCount++

        // Reset transaction count on successful settlement
        if (action in listOf(SETTLEMENT)) transactionCount = 0

        // A request that reaches here with NO_SETTLEMENT is still wrapped in Success, though
        // `createMockResult` gives it that code's message and a FAILED status. A missing amount
        // defaults to 100 here except for settlement, while the error path above uses "N/A".
        return Result.Success(
            createMockResult(
                tid = tid,
                trxId = trxID,
                action = action ?: UNKNOWN,
                amount = amount ?: if (action != SETTLEMENT) 100 else "N/A",
                method = method ?: BRIPaymentMethod.NONE,
                ipAddress = ipaddress,
                posAddress = posAddress,
                code = code,
                period = period ?: "N/A",
                plan = plan ?: "N/A",
                refNumber = refNumber,
                reffID = reffID,
            ),
        )
    }

    /**
     * Formats a [LocalDateTime] to a simplified date string: `yyMMdd`
     */
    fun formatToSimpleDateTime(dateTime: LocalDateTime): String {
        // Produces a two-digit year, month and day; `createMockResult` uses it for the batch
        // number.
        val formatter = LocalDateTime.Format {
            byUnicodePattern("yyMMdd")
        }
        return dateTime.format(formatter)
    }

    /**
     * Produces the full timestamp stored as the transaction date.
     */
    fun formatDateTime(dateTime: LocalDateTime): String {
        val formatter = LocalDateTime.Format {
            byUnicodePattern("yyyy-MM-dd HH:mm:ss")
        }
        return dateTime.format(formatter)
    }

    /**
     * Builds the result by layering overrides in order: defaults, then card-sale fields, then
     * QRIS-sale fields, then settlement nulling. Each later block can overwrite the earlier ones,
     * so reordering them changes the output.
     */
    private fun createMockResult(
        tid: String,
        trxId: String?,
        action: BRITerminalAction,
        amount: Any,
        method: BRIPaymentMethod,
        ipAddress: String?,
        posAddress: String?,
        code: TransactionFakeCode?,
        period: String = "N/A",
        plan: String = "N/A",
        refNumber: String? = null,
        reffID: String? = null,
    ): BriTerminalResult {
        val now = Clock.System.now()
        // Initialize fields as nullable and start with "N/A" values
        var approvalCode: String? = "N/A"
        var batchNumber: String? = "N/A"
        var cardBin: String? = "N/A"
        var cardHolderName: String? = "N/A"
        var cardType: String? = "N/A"
        var isCredit: String? = "N/A"
        var isOffUs: String? = "N/A"
        var pan: String? = "N/A"
        // The trace number is a fresh random value from 1 to 999999, left-padded to six digits, so
        // 42 becomes "000042".
        var referenceNumber: String? = refNumber
        var traceNumber: String? =
            (1..999_999).random().toString().padStart(6, '0')

        // A void of a card purchase has a PAN
        if (listOf(VOID).contains(action) && method == INSERT_CARD) {
            // Only a VOID paid by inserted card gets a masked PAN; other voids keep "N/A".
            pan = "4011 1234 * * * * 3344"
        }

        // Ensure approval fields are populated for actions like SALE transactions
        if (listOf(CONTACTLESS, INSTALLMENT, SALE).contains(action) && method != QRIS) {
            // The approval code takes the first six characters of the epoch-seconds string.
            approvalCode =
                now.epochSeconds.toString().substring(0, 6) // Use first 6 digits of epoch time
            batchNumber = formatToSimpleDateTime(now.toLocalDateTime(TimeZone.UTC))

            // TAP only survives when the method is BRIZZI, because the next block sets cardType to
            // CHIP for every other method, including contactless ones.
            if (action == CONTACTLESS || method == BRIZZI) {
                cardType = "TAP"
            }

            // Don't set card details if method is Brizzi
            if (method != BRIZZI) {
                isCredit = "true"
                isOffUs = "true"
                pan = "4011 1234 * * * * 3344"
                cardBin = "VISA BANK LAIN"
                cardHolderName = "VISA"
                cardType = "CHIP"
            }
        }

        // A QRIS SALE skips the card block above, since that block requires a non-QRIS method. Its
        // reference ID is the current epoch milliseconds.
        var referenceID: String? = if (listOf(SALE).contains(action) && method == QRIS) {
            // QRIS sales are scanned and carry no card data
            cardType = "SCAN"
            isCredit = "N/A"
            pan = "N/A"
            isOffUs = "N/A"
            now.toEpochMilliseconds().toString()
        } else {
            "N/A"
        }

        // A null code means a plain success, reported with response code "00".
        var responseCode: String? = code?.code ?: "00"
        // Settlement doesn't have approval code, batch number, card data, etc.
        if (action == SETTLEMENT) {
            // Settlement clears all card and reference fields. `referenceNumber` and `referenceID`
            // can still be filled in the constructor call below, from epoch seconds and reff_id
            // respectively.
            approvalCode = null
            batchNumber = null
            cardBin = null
            cardHolderName = null
            cardType = null
            isCredit = null
            isOffUs = null
            pan = null
            referenceNumber = null
            traceNumber = null
            responseCode = null
            referenceID = null
        }

        // Adjust rcMessage and status based on TransactionFakeCode or action
        val rcMessage: String
        val status: BriStatus
        // Status and message depend only on action and method when no code applies, and only on
        // the code otherwise.
        if (code == null) {
            // Default case: Transaction Success
            rcMessage = when (action) {
                REFUND_QRIS -> "refund berhasil"
                SETTLEMENT -> "Settlement Success"
                REPRINT_ANY, REPRINT_LAST -> "transaksi berhasil dicetak"
                else -> "Transaction Success"
            }
            // PAID covers REFUND_QRIS, CHECK_STATUS and a QRIS SALE; every other successful action
            // reports SUCCESS.
            status =
                if (action ==
                    REFUND_QRIS ||
                    (action == SALE && method == QRIS) ||
                    listOf(REFUND_QRIS, CHECK_STATUS).contains(action)
                ) {
                    BriStatus.PAID
                } else {
                    BriStatus.SUCCESS
                }
        } else {
            // Handle specific TransactionFakeCode cases
            rcMessage = code.message ?: "Transaction Failed"
            // A duplicated transaction reports SUCCESS and an unpaid one reports UNPAID, while all
            // other codes, including NO_SETTLEMENT, report FAILED.
            status = when (code) {
                TransactionFakeCode.DUPLICATED -> BriStatus.SUCCESS
                TransactionFakeCode.PAYMENT_UNPAID -> BriStatus.UNPAID
                else -> BriStatus.FAILED
            }
        }

        // The batch number above uses UTC, while `transactionDate` uses the system default zone,
        // so the two can fall on different days. A null IP falls back to a fixed address.
        return BriTerminalResult(
            acqMid = "000001999503115",
            approval = approvalCode,
            batchNumber = batchNumber,
            cardCategory = cardBin,
            cardName = cardHolderName,
            cardType = cardType,
            edcAddress = ipAddress ?: "192.168.1.3",
            isCredit = isCredit,
            isOffUs = isOffUs,
            method = ResponsePaymentMethod.fromRequest(mapOf("action" to action.value, "method" to method.toString())),
            message = rcMessage,
            pan = pan,
            referenceID = reffID ?: referenceID,
            period = period,
            plan = plan,
            posAddress = posAddress,
            responseCode = responseCode,
            referenceNumber = referenceNumber ?: now.epochSeconds.toString(),
            status = status,
            traceNumber = traceNumber,
            transactionDate = formatDateTime(
                now.toLocalDateTime(TimeZone.currentSystemDefault()),
            ),
            acqTid = tid,
            transactionID = trxId,
            action = action,
            amount = amount.toString(),
        )
    }

    /**
     * Encodes with the project's `xenJson` instance and the generated serializer. This is the only
     * path from the typed result to the raw JSON entry point.
     */
    private fun encodeResult(result: BriTerminalResult): JsonElement =
        xenJson.encodeToJsonElement(BriTerminalResult.serializer(), result)
}
