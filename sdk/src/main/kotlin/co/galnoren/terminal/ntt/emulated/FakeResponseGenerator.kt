/*
 * Emulates an NTT payment terminal: it turns a JSON request payload into a simulated terminal
 * result after an artificial delay. generate only serializes what generateRaw returns. generateRaw
 * reads the payload fields and picks a TransactionFakeCode by amount or invoice number, or forces
 * the settlement code. It then waits, returns early for the busy and TID errors, builds the result
 * with createMockResult and turns error responses into failures. The singleton's transactionCount
 * persists across calls, so a response depends on earlier approved sales.
 */
package co.galnoren.terminal.ntt.emulated

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.data.NTTTransactionType
import kotlin.random.Random
import kotlin.ranges.random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object FakeResponseGenerator : BaseFakeResponseGenerator() {

    /**
     * A SALE gets the settlement response once transactionCount exceeds this value, which is after
     * six approved sales counted from zero.
     */
    private const val NEED_SETTLEMENT_THRESHOLD = 5

    /**
     * Counts approved SALE transactions for every caller of this object. It is reset to zero when
     * the settlement response is issued.
     */
    private var transactionCount = 0

    override suspend fun generate(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>
    ): Result<JsonElement> {
        // A null success value stays null instead of being encoded.
        return generateRaw(tid, ipaddress, payload).map {
            it?.let { xenJson.encodeToJsonElement(NTTTerminalResult.serializer(), it) }
        }
    }

    internal suspend fun generateRaw(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>
    ): Result<NTTTerminalResult> {
        val transactionID = payload["pos_ref_no"]?.jsonPrimitive?.contentOrNull
        val traceNumber = payload["invoice_no"]?.jsonPrimitive?.contentOrNull
        val transactionType = payload["transaction_type"]?.jsonPrimitive?.contentOrNull
        // This is null when transaction_type is missing or matches no entry. A null action matches
        // every fake code's action filter.
        val action = NTTTransactionType.entries.firstOrNull {
            it.value == transactionType
        }
        val amount = payload["amount"]?.jsonPrimitive?.doubleOrNull
        val tradeType = payload["trade_type"]?.jsonPrimitive?.contentOrNull
        val method = NTTPaymentMethod.entries.firstOrNull {
            it.value == tradeType
        }

        // This address simulates an unreachable terminal: it waits 20 seconds and fails before any
        // fake code is chosen.
        if (ipaddress == "4.0.0.4") {
            delay(20000)
            return ErrorCode.UNKNOWN_ERROR.toResult("Failed to connect to the WebSocket")
        }

        // Non-SALE actions, including an unknown action, always go through the lookup, so only a
        // SALE can receive NEED_DO_SETTLEMENT. For example, the seventh SALE after a reset gets
        // it, because transactionCount is then 6.
        val code = if (transactionCount <= NEED_SETTLEMENT_THRESHOLD || !listOf(NTTTransactionType.SALE).contains(action)) {
            // The first matching entry in declaration order wins. An entry matches on equal amount
            // or equal trace-number text, and a null action, method or entry filter acts as a
            // wildcard. No match leaves code null, which later yields "00"/"SUCCESS".
            TransactionFakeCode.entries.firstOrNull { fakeCode ->
                val matchesAmount = amount != null && fakeCode.amount?.toDouble() == amount
                val matchesTraceNumber = traceNumber != null && fakeCode.traceNumber.toString() == traceNumber

                val amountOrTraceMatch = matchesAmount || matchesTraceNumber

                val actionMatch = (action == null || fakeCode.actions == null || action in fakeCode.actions)
                val methodMatch = (method == null || fakeCode.methods == null || method in fakeCode.methods)
                amountOrTraceMatch && actionMatch && methodMatch
            }
        } else {
            transactionCount = 0
            TransactionFakeCode.NEED_DO_SETTLEMENT
        }

        // TIMEOUT still builds a normal result carrying its code, only after a longer wait.
        if (code == TransactionFakeCode.TIMEOUT) {
            delay(20000)
        } else {
            // Simulated latency between 5 and 15 seconds
            delay(5000L + Random.nextLong(0L, 10000L))
        }

        when (code) {
            // These two codes fail with a message only and carry no result body.
            TransactionFakeCode.TERMINAL_BUSY ->
                return ErrorCode.TERMINAL_BUSY.toResult("Error occurred when receiving data")
            TransactionFakeCode.TID_NOT_MATCH ->
                return ErrorCode.TID_NOT_MATCH.toResult("The TID that was set doesn't match the actual TID")
            else -> {}
        }

        // A missing action or method is reported as SALE or CARD in the result.
        val response = createMockResult(
            tid,
            transactionID,
            action ?: NTTTransactionType.SALE,
            amount,
            method ?: NTTPaymentMethod.CARD,
            ipaddress,
            null,
            code,
            null,
            null,
            null,
            null,
        )
        val errorCode = response.toErrorCode()
        // An error response is returned as a failure that carries the result, so it never
        // increments transactionCount.
        if (errorCode != null) {
            return errorCode.toResult(response.responseMsg, response)
        }
        // Each approved SALE counts towards the settlement response.
        if (action == NTTTransactionType.SALE) transactionCount++
        return Result.Success(response)
    }

    /**
     * Produces a two-digit year, month and day, six digits in all.
     */
    fun formatToSimpleDateTime(dateTime: LocalDateTime): String {
        val format = LocalDateTime.Format {
            byUnicodePattern("yyMMdd")
        }
        return dateTime.format(format)
    }

    fun formatDateTime(dateTime: LocalDateTime): String {
        val format = LocalDateTime.Format {
            byUnicodePattern("yyyy-MM-dd HH:mm:ss")
        }
        return dateTime.format(format)
    }

    @OptIn(ExperimentalTime::class)
    private fun createMockResult(
        tid: String,
        transactionID: String?,
        action: NTTTransactionType,
        amount: Any?,
        method: NTTPaymentMethod,
        ipaddress: String?,
        posAddress: String?,
        code: TransactionFakeCode?,
        period: String? = null,
        plan: String? = null,
        refNumber: String? = null,
        reffID: String? = null
    ): NTTTerminalResult {
        val time = Clock.System.now()

        // Initialize all fields that need to be modified
        var cardNumber: String? = null
        var cardIssuerName: String? = null
        var authNumber: String? = null

        // This is padded to six digits, for example 42 becomes "000042".
        val stringTraceNumber = (1..999999).random().toString().padStart(6, '0')

        if (listOf(NTTTransactionType.VOID).contains(action)) {
            cardNumber = null
        }

        if (listOf(NTTTransactionType.SALE).contains(action)) {
            if (method == NTTPaymentMethod.CARD) {
                // Masked card number for credit card.
                cardNumber = "4011 1234 * * * * 3344"

                // Card issuer name and auth number for credit card.
                cardIssuerName = "VISA"
                // This takes the first six digits of the epoch seconds, for example 1712345678
                // gives "171234".
                authNumber = time.epochSeconds.toString().substring(0, 6)

                formatToSimpleDateTime(time.toLocalDateTime(TimeZone.UTC))
            }
        }

        return NTTTerminalResult(
            posRefNo = transactionID,
            transactionType = action,
            tradeType = method,
            amount = amount.toString().toDoubleOrNull(),
            responseCode = code?.code ?: "00",
            responseMsg = code?.message ?: "SUCCESS",
            terminalId = tid,
            invoiceNo = stringTraceNumber,
            cardNo = cardNumber,
            cardType = cardIssuerName,
            cardApprovalCode = authNumber
        )
    }
}
