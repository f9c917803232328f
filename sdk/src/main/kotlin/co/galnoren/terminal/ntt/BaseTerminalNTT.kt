/*
 * Connects the shared terminal workflow to an NTT card terminal that is reached over a websocket
 * service, with THB as currency and NTT_PORTS as ports. Outgoing work starts either from backend
 * commands, which onPay and onVoid turn into NTTAction requests, or from the public intent,
 * cancel, installment and status methods. Each listener overload forwards to a callback overload,
 * which hands the request to runAction. Responses come back as JSON, are decoded into
 * NTTTerminalResult and mapped to TerminalResult, and toServicePayload decides whether a response
 * is synced as a callback, a payment or a void. The device stored by setTerminalDevice is used by
 * every call that takes no device argument, and latestPayment is updated on each successful sale,
 * pre-authorization or installment.
 */
package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.base.ResultListener
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.UnsupportedAction
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.ntt.data.NTTAction
import co.galnoren.terminal.ntt.data.NTTAction.CheckStatus
import co.galnoren.terminal.ntt.data.NTTAction.Installment
import co.galnoren.terminal.ntt.data.NTTAction.Payment
import co.galnoren.terminal.ntt.data.NTTAction.PreAuthorization
import co.galnoren.terminal.ntt.data.NTTAction.Sale
import co.galnoren.terminal.ntt.data.NTTAction.SaleCompletion
import co.galnoren.terminal.ntt.data.NTTAction.Void
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.data.NTTTransactionType
import co.galnoren.terminal.ntt.data.TradeType
import co.galnoren.terminal.ntt.emulated.FakeResponseGenerator
import co.galnoren.terminal.ntt.service.NTTWebSocketService
import java.math.RoundingMode
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Open, with a public no-argument constructor; TerminalNTT is the single object built from it, and
 * subclasses can override the open intent methods and fakeGenerator.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused", "SpellCheckingInspection")
open class BaseTerminalNTT() :
    TerminalOperation(
        terminalProvider = TerminalProvider(
            name = "NTT",
            currency = "THB",
            ports = NTT_PORTS,
        ),
        false
    ) {
    /**
     * Shares the base class's resultFlow, so responses the service receives reach the same flow
     * the base class reads. Retry rule and client come through lambdas, so appModule is consulted
     * each time the service calls them rather than once at construction.
     */
    override val communicationService: NTTWebSocketService = NTTWebSocketService(
        resultFlow = resultFlow,
        shouldRetry = { appModule.retryRule(it) },
        builder = { appModule.wssClient() }
    )

    /**
     * Matched against Transactions.action by exact string in toServicePayload to choose the
     * "PAYMENT" sync kind.
     */
    private val paymentActions = listOf("SALE")
    private val voidActions = listOf("VOID")
    /**
     * Empty, so the refund branch in toServicePayload matches no action.
     */
    private val refundActions = listOf<String>()
    /**
     * Bluetooth is disabled in the constructor, so this provider works only over the websocket
     * service.
     */
    override val bluetooth: Nothing? = null
    /**
     * Only transactions with one of these statuses are synced as payment or void when no payment
     * request id is known.
     */
    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    /**
     * Open so subclasses can swap the generator used for simulated responses.
     */
    open val fakeGenerator: BaseFakeResponseGenerator = FakeResponseGenerator

    /**
     * Written only by the payment paths in this class, and readable from outside.
     */
    var latestPayment: TerminalResult? = null
        private set

    /**
     * Refresh is not supported and always returns null.
     */
    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ) = null

    /**
     * Skips toErrorCode, so a declined response still comes back as a TerminalResult with FAILED
     * status instead of a failure Result.
     */
    override fun transformJsonToResult(json: JsonElement): TerminalResult =
        xenJson.decodeFromJsonElement(NTTTerminalResult.serializer(), json).toTerminalResult()

    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        // A copy is made so the action's own data map is not changed by the amount rewrite.
        val sendData = payload.data.toMutableMap()

        // Actions without an amount key, such as CheckStatus and Void, pass through unchanged.
        if (sendData.containsKey("amount")) {
            // The fraction is truncated, not rounded: 12.5 becomes "12.50", 12.0 becomes "12.00",
            // and 12.345 becomes "12.34". Plain digits, so 10,000,000 is not written as "1.0E7".
            val parts = payload.transactionAmount.toBigDecimal().setScale(2, RoundingMode.DOWN).toPlainString().split(".")
            val decimal = parts.last().padEnd(2, '0').substring(0, 2)
            // Stored as a JSON string, so the trailing zero in "12.50" is kept where a JSON number
            // would print 12.5. For a Sale with amount 12.5, getTransactionAmount reads 12.5 and
            // this line writes "12.50".
            val fullNumber = parts.first() + "." + decimal
            // Amount is always sent with exactly two decimal places
            sendData["amount"] = JsonPrimitive(fullNumber)
        }

        return sendData
    }

    /**
     * Unlike toTerminalResult, the response code decides between a failure Result carrying the
     * mapped ErrorCode and response message, and a Success. Either way the payload is converted to
     * TerminalResult.
     */
    override fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): Result<TerminalResult>? {
        // A null response gives a null result rather than a failure.
        return json?.let {
            val terminalResult = xenJson.decodeFromJsonElement(NTTTerminalResult.serializer(), json)
            val errorCode = terminalResult.toErrorCode()
            // A null error code means the response counts as a success. Both outcomes are then
            // mapped to a TerminalResult.
            errorCode?.toResult(terminalResult.responseMsg, terminalResult)
                ?: Result.Success(terminalResult)
        }?.map { response ->
            response?.toTerminalResult()
        }
    }

    /**
     * Same decoding as transformJsonToResult, but a null response gives null.
     */
    override fun toTerminalResult(
        terminalDevice: TerminalDevice?,
        json: JsonElement?
    ): TerminalResult? {
        return json?.let {
            xenJson.decodeFromJsonElement(NTTTerminalResult.serializer(), it).toTerminalResult()
        }
    }

    /**
     * An unrecognised value gives null rather than a default method.
     */
    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        return NTTPaymentMethod.fromValue(value)?.toPaymentMethod()
    }

    /**
     * The pair is (sync kind, body). Returning (null, null) means the response is not synced at
     * all.
     */
    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        val nttTerminalResponse = xenJson.decodeFromJsonElement<NTTTerminalResult>(json)
        // A known payment request id takes precedence. The response is sent as a callback whatever
        // the transaction status is.
        return if (transactions.paymentRequestId != null) {
            "CALLBACK" to syncCallback(
                transactions.paymentRequestId,
                json
            )
        } else {
            // Statuses are matched by exact string, so a status in a different case is not synced.
            if (successStatuses.any { it == transactions.status }) {
                // Branches are checked in order, so an action listed as both payment and void
                // would sync as "PAYMENT".
                when {
                    paymentActions.contains(transactions.action) -> {
                        "PAYMENT" to syncPaymentData(nttTerminalResponse)
                    }

                    refundActions.contains(transactions.action) -> {
                        "VOID" to syncVoidData(nttTerminalResponse)
                    }

                    voidActions.contains(transactions.action) -> {
                        "VOID" to syncVoidData(nttTerminalResponse)
                    }

                    else -> null to null
                }
            } else {
                null to null
            }
        }
    }

    /**
     * Re-encoding through the serializer means the body holds only keys NTTTerminalResult
     * declares, so extra keys in the raw response are not forwarded.
     */
    private fun syncPaymentData(response: NTTTerminalResult): JsonElement {
        return xenJson.encodeToJsonElement(
            NTTTerminalResult.serializer(),
            response
        )
    }

    /**
     * Built the same way as the payment body; only the "VOID" kind attached by toServicePayload
     * tells them apart.
     */
    private fun syncVoidData(response: NTTTerminalResult): JsonElement {
        return xenJson.encodeToJsonElement(
            NTTTerminalResult.serializer(),
            response
        )
    }

    /**
     * Builds a new object, so the response passed in is left as it was. For "ComID_" ids, an
     * existing "payment_request_id" field is kept.
     */
    private fun syncCallback(paymentRequestID: String, response: JsonElement): JsonElement {
        // jsonObject throws if the response is not a JSON object.
        val jsonObject = response.jsonObject
        // set "payment_request_id" unless the id is a "ComID_" one
        val finalJsonObject = jsonObject.toMutableMap()
        // An id such as "PR-1" is added, or replaces any existing value; an id such as "ComID_9"
        // leaves the object as received.
        if (paymentRequestID.startsWith("ComID_").not()) {
            finalJsonObject["payment_request_id"] = JsonPrimitive(paymentRequestID)
        }

        return JsonObject(finalJsonObject)
    }

    /**
     * cancelPaymentIntent, createPaymentIntent, doInstallment and checkStatus send to the device
     * stored here, so it must be set before them.
     */
    fun setTerminalDevice(device: TerminalDevice) { this.device = device }

    /**
     * A missing or non-integer value is read as 0, so 0 cannot be told apart from absent.
     */
    fun transformValue(json: JsonPrimitive?): Int = json?.jsonPrimitive?.intOrNull ?: 0
    /**
     * "12" gives 12, while "12.5", "abc" or null give 0.
     */
    fun transformValue(json: String?): Int = json?.toIntOrNull() ?: 0

    /**
     * Forwards to the callback overload, so the latestPayment update lives in one place.
     */
    open fun paymentIntent(
        payment: Payment,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = paymentIntent(
        payment = payment,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * A failed or errored attempt leaves latestPayment at the previous successful payment.
     */
    open fun paymentIntent(
        payment: Payment,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        request = payment,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        if (data?.status == Status.SUCCESS) { latestPayment = data }
        callback(data, error)
    }

    /**
     * Sends a pre-authorization built from the payment's data rather than the Sale itself, and
     * uses the stored device.
     */
    private fun createPaymentIntent(
        payment: Payment,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = createPaymentIntent(
        payment = payment,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    private fun createPaymentIntent(
        payment: Payment,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        request = PreAuthorization.fromPayment(payment),
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        if (data?.status == Status.SUCCESS) { latestPayment = data }
        callback(data, error)
    }

    private fun collectPaymentMethod(
        result: TerminalResult,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = collectPaymentMethod(
        result = result,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * A missing orderId or terminalReference becomes "" and a missing amount 0.0. The whole
     * terminalReference string is passed as the invoice number.
     */
    private fun collectPaymentMethod(
        result: TerminalResult,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = collectPaymentMethod(
        transactionId = result.orderId.orEmpty(),
        amount = result.amount ?: 0.0,
        approvalCode = result.terminalReference.orEmpty(),
        device = device,
        isSimulation = isSimulation,
        callback = callback
    )

    private fun collectPaymentMethod(
        transactionId: String,
        amount: Double,
        approvalCode: String,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = collectPaymentMethod(
        transactionId = transactionId,
        amount = amount,
        approvalCode = approvalCode,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * Sent as a PRECOMP transaction with the CARD trade type that SaleCompletion defaults to.
     */
    private fun collectPaymentMethod(
        transactionId: String,
        amount: Double,
        approvalCode: String,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        request = SaleCompletion(
            orderID = transactionId,
            amount = amount,
            invoiceNo = approvalCode
        ),
        device = device,
        isSimulation = isSimulation,
        callback = callback
    )

    open fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = cancelPaymentIntent(
        result = result,
        isSimulation = isSimulation,
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * Missing order id or reference become "", and the trade type comes from
     * TradeType.fromTerminalResult.
     */
    open fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = cancelPaymentIntent(
        orderID = result.orderId.orEmpty(),
        terminalReference = result.terminalReference.orEmpty(),
        tradeType = TradeType.fromTerminalResult(result),
        isSimulation = isSimulation,
        callback = callback
    )

    open fun cancelPaymentIntent(
        orderID: String,
        terminalReference: String,
        tradeType: TradeType,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = cancelPaymentIntent(
        orderID = orderID,
        terminalReference = terminalReference,
        tradeType = tradeType,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * The invoice number is the piece after the last "|": "A|000123" gives "000123", a reference
     * without "|" is used whole, and "" stays "".
     */
    open fun cancelPaymentIntent(
        orderID: String,
        terminalReference: String,
        tradeType: TradeType,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        request = Void(
            orderID = orderID,
            invoiceNo = terminalReference.split("|").lastOrNull().orEmpty(),
            tradeType = tradeType
        ),
        device = device,
        isSimulation = isSimulation,
        callback = callback
    )

    /**
     * Always passes isSimulation as null.
     */
    open fun doInstallment(
        installment: Installment,
        listener: ResultListener
    ): ActionJob = doInstallment(
        installment = installment,
        isSimulation = null
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * Uses the stored device and, like paymentIntent, records latestPayment only on SUCCESS.
     */
    open fun doInstallment(
        installment: Installment,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        request = installment,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        if (data?.status == Status.SUCCESS) { latestPayment = data }
        callback(data, error)
    }

    open fun checkStatus(
        orderID: String,
        terminalReference: String,
        tradeType: TradeType,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = checkStatus(
        orderID = orderID,
        terminalReference = terminalReference,
        tradeType = tradeType,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    /**
     * A null terminalReference leaves invoice_no out of the request, since CheckStatus adds that
     * key only when the number is present.
     */
    open fun checkStatus(
        orderID: String,
        terminalReference: String?,
        tradeType: TradeType,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        request = CheckStatus(
            orderID = orderID,
            invoiceNo = terminalReference?.split("|")?.last(),
            tradeType = tradeType
        ),
        device = device,
        isSimulation = isSimulation,
        callback = callback
    )

    override fun onVoid(command: Command, data: VoidPayload): NTTAction? {
        // The trace number is the part after the last "|". For "A|B|123" it is "123", and an id
        // without "|" is used whole.
        val traceNumber = data.transactionId?.split("|")?.last()
        // A null payment method, or one fromValue does not know, makes the void fail to build
        // below.
        val tradeType = data.paymentMethod?.let { NTTPaymentMethod.fromValue(it) }
        // A void needs both a trace number and a recognised payment method. Otherwise no action is
        // built.
        return if (traceNumber != null) {
            if (tradeType != null) {
                // A null command orderId is kept and sent as a JSON null pos_ref_no.
                NTTAction.Void(command.orderId, traceNumber, tradeType)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * The order id is cut to at most 12 characters: "ABCDEFGHIJKLMN" becomes "ABCDEFGHIJKL".
     * Shorter ids are padded and then trimmed back, so they pass unchanged apart from losing any
     * trailing spaces.
     */
    override fun onPay(command: Command, data: PayPayload): NTTAction? = NTTAction.Sale(
        orderID = (command.orderId ?: (command.referenceId ?: createOrderID()))
            .padEnd(12, ' ').substring(0, 12).trimEnd(),
        tradeType = run {
            XLogger.debug("Payment Methods: ${data.paymentMethods}")
            // Only the first payment method is used. An unrecognised value leaves the trade type
            // null.
            data.paymentMethods?.firstOrNull()?.let { NTTPaymentMethod.fromValue(it) }
        },
        amount = data.requestAmount ?: 0.0,
        serviceType = null
    )

    /**
     * Returns an UnsupportedAction rather than null, so the caller gets an explicit unsupported
     * marker.
     */
    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? =
        UnsupportedAction()

    override fun onSettlement(command: Command, data: SettlementPayload): Action? = UnsupportedAction()

    /**
     * A missing "terminal_id" key or a JSON null value gives null; a non-object payload makes
     * jsonObject throw.
     */
    override fun terminalID(data: JsonElement?): String? {
        return data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull
    }

    /**
     * Any exception but a cancelled caller's counts as unreachable and returns false. The probe
     * uses only the first port and a "TEST" transaction.
     */
    override suspend fun ping(device: TerminalDevice): Boolean {
        return try {
            // Only the device and the first port are probed, and only a Result.Success counts as
            // reachable.
            val result = communicationService.connectWithMutex(
                device,
                NTT_PORTS.first(),
                payload = mapOf("transaction_type" to JsonPrimitive("TEST"))
            )

            result is Result.Success
        } catch (e: Exception) {
            // If the calling coroutine was cancelled, this throws CancellationException instead of
            // reporting the device as unreachable.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        // Command types other than PAY and VOID map to no terminal action.
        return when (commandType) {
            // Each supported command maps to exactly one NTT transaction type.
            CommandType.PAY -> listOf(NTTTransactionType.SALE)
            CommandType.VOID -> listOf(NTTTransactionType.VOID)
            else -> emptyList()
        }
    }

    override fun createOrderID(): String {
        // Yields exactly 12 digits in UTC, which fits the 12-character order id limit in onPay.
        // Two calls within the same second return the same id.
        val dateFormat = LocalDateTime.Format { byUnicodePattern("yyMMddHHmmss") }
        return Clock.System.now().toLocalDateTime(TimeZone.UTC).format(dateFormat)
    }
}
