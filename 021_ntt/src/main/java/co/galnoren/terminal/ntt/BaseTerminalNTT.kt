package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.base.ResultListener
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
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
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.data.NTTTransactionType
import co.galnoren.terminal.ntt.data.TerminalDevice
import co.galnoren.terminal.ntt.data.TradeType
import co.galnoren.terminal.ntt.data.createOrderID
import co.galnoren.terminal.ntt.emulated.FakeResponseGenerator
import co.galnoren.terminal.ntt.service.NTTWebSocketService

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Suppress("MemberVisibilityCanBePrivate", "unused", "SpellCheckingInspection")
open class BaseTerminalNTT :
    TerminalOperation(TerminalProvider("NTT", "THB", NTT_PORTS), enableBluetooth = false) {

    override val wifi = NTTWebSocketService(
        resultFlow = resultFlow,
        retryRule = { e -> appModule.retryRule(e) },
        wssClient = { appModule.wssClient() }
    )
    /**
     * Bluetooth is disabled in the constructor, so this provider works only over the websocket
     * service.
     */
    override val bluetooth = null

    private val paymentActions: List<String> = listOf(
        "SALE",
    )

    private val voidActions: List<String> = listOf(
        "VOID",
    )

    /**
     * This list is empty, so the refund branch never matches.
     */
    private val refundActions: List<String> = listOf()

    private val successStatuses: List<String> = listOf(
        "SUCCESS",
        "REFUND",
        "PAID"
    )

    /**
     * Open so subclasses can swap the generator used for simulated responses.
     */
    open val fakeGenerator: BaseFakeResponseGenerator = FakeResponseGenerator

    open suspend fun onRefresh(
        payload: Action,
        device: BaseTerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): ActionJob? = null

    /**
     * Written only by the payment paths in this class, and readable from outside.
     */
    var latestPayment: TerminalResult? = null
        private set

    open fun transformJsonToResult(json: JsonElement): TerminalResult =
        xenJson.decodeFromJsonElement<NTTTerminalResult>(json).toTerminalResult()

    open fun prepareRequestPayload(payload: Action): MutableMap<String, JsonElement> {
        val sendData: MutableMap<String, JsonElement> = payload.data.toMutableMap()
        if (sendData.containsKey("amount")) {
            val amountParts = payload.transactionAmount.toString().split(".")
            // Rebuilds the amount from transactionAmount with exactly two decimals, cutting rather
            // than rounding: 12.5 becomes "12.50", 12.0 becomes "12.00", 12.345 becomes "12.34".
            // This only happens when the caller already supplied an "amount" key.
            sendData["amount"] = JsonPrimitive(amountParts.first() + "." + amountParts.last().padEnd(2, '0').substring(0, 2))
        }
        return sendData
    }

    /**
     * A result that maps to an error code becomes that error, carrying the terminal's message.
     * Otherwise it is wrapped as Success. A null input gives null.
     */
    open fun toResult(json: JsonElement?): Result<TerminalResult>? = json?.let { element ->
        val data = xenJson.decodeFromJsonElement<NTTTerminalResult>(element)
        (data.toErrorCode()?.toResult(data.responseMsg, data) ?: Result.Success(data)).map { it?.toTerminalResult() }
    }

    open fun toTerminalResult(json: JsonElement?): TerminalResult? = json?.let { element ->
        xenJson.decodeFromJsonElement<NTTTerminalResult>(element).toTerminalResult()
    }

    open fun toPaymentMethod(value: String): PaymentMethod? = TradeType.fromValue(value)?.toPaymentMethod()

    open fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        val nttResult = xenJson.decodeFromJsonElement<NTTTerminalResult>(json)
        return when {
            // A payment request id takes priority over every status check, so a callback payload
            // is built even for failed transactions.
            transactions.paymentRequestId != null -> "CALLBACK" to syncCallback(transactions.paymentRequestId!!, json)
            // Apart from callbacks, only these statuses produce a payload. Any other status yields
            // a null pair, and the action lists below are not consulted.
            successStatuses.none { it == transactions.status } -> null to null
            paymentActions.contains(transactions.action) == true -> "PAYMENT" to syncPaymentData(nttResult)
            // Refunds and voids share the "VOID" payload type.
            refundActions.contains(transactions.action) == true -> "VOID" to syncVoidData(nttResult)
            voidActions.contains(transactions.action) == true -> "VOID" to syncVoidData(nttResult)
            else -> null to null
        }
    }

    private fun syncPaymentData(response: NTTTerminalResult): JsonElement = xenJson.encodeToJsonElement(response)
    private fun syncVoidData(response: NTTTerminalResult): JsonElement = xenJson.encodeToJsonElement(response)
    private fun syncCallback(paymentRequestID: String, response: JsonElement): JsonElement {
        var finalResponse = response.jsonObject.toMutableMap()
        // Ids starting with "ComID_" are not copied into the payload. Every other id is added as
        // payment_request_id next to the terminal's own fields.
        if (!paymentRequestID.startsWith("ComID_")) {
            finalResponse["payment_request_id"] = JsonPrimitive(paymentRequestID)
        }
        return JsonObject(finalResponse)
    }

    fun setTerminalDevice(device: BaseTerminalDevice) = setDevice(device)

    /**
     * A missing or non-integer value is read as 0, so 0 cannot be told apart from absent.
     */
    fun transformValue(json: JsonPrimitive?): Int = json?.jsonPrimitive?.intOrNull ?: 0
    fun transformValue(json: String?): Int = json?.toIntOrNull() ?: 0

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

    open fun paymentIntent(
        payment: Payment,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        action = payment,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        if (data?.status == Status.SUCCESS) { latestPayment = data }
        callback(data, error)
    }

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
        action = PreAuthorization.fromPayment(payment),
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        if (data?.status == Status.SUCCESS) { latestPayment = data }
        callback(data, error)
    }

    private fun collectPaymentMethod(
        result: TerminalResult,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob = collectPaymentMethod(
        result = result,
        device = device,
        isSimulation = isSimulation
    ) { data, error ->
        listener.invoke(data, error)
    }

    private fun collectPaymentMethod(
        result: TerminalResult,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = collectPaymentMethod(
        transactionId = result.orderID.orEmpty(),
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
        device: BaseTerminalDevice? = null,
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

    private fun collectPaymentMethod(
        transactionId: String,
        amount: Double,
        approvalCode: String,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        action = SaleCompletion(
            orderID = transactionId,
            amount = amount,
            approvalCode = approvalCode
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

    open fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = cancelPaymentIntent(
        orderID = result.orderID.orEmpty(),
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

    open fun cancelPaymentIntent(
        orderID: String,
        terminalReference: String,
        tradeType: TradeType,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        action = Void(
            orderID = orderID,
            traceNumber = terminalReference.split("|").lastOrNull().orEmpty(),
            tradeType = tradeType
        ),
        device = device,
        isSimulation = isSimulation,
        callback = callback
    )

    open fun doInstallment(
        installment: Installment,
        listener: ResultListener
    ): ActionJob = doInstallment(
        installment = installment,
        isSimulation = null
    ) { data, error ->
        listener.invoke(data, error)
    }

    open fun doInstallment(
        installment: Installment,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        action = installment,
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

    open fun checkStatus(
        orderID: String,
        terminalReference: String?,
        tradeType: TradeType,
        isSimulation: Boolean? = null,
        callback: (data: TerminalResult?, error: ErrorData?) -> Unit
    ): ActionJob = runAction(
        action = CheckStatus(
            orderID = orderID,
            traceNumber = terminalReference?.split("|")?.last(),
            tradeType = tradeType
        ),
        device = device,
        isSimulation = isSimulation,
        callback = callback
    )

    override fun onVoid(command: Command, data: VoidPayload): NTTAction? = Void(
        orderID = command.orderId,
        traceNumber = data.transactionId?.split("|")?.last() ?: return null,
        tradeType = data.paymentMethod?.let { TradeType.fromValue(it) } ?: return null
    )

    override fun onPay(command: Command, data: PayPayload): NTTAction? {
        // Keeps at most the first 12 characters, and shorter ids come back unchanged once the
        // padding is trimmed. For example, "ABCDEFGHIJKLMNOP" becomes "ABCDEFGHIJKL". The id comes
        // from the order id first, then the reference id, then a generated one.
        val orderID = (command.orderId ?: command.referenceId ?: createOrderID())
            .padEnd(12, ' ')
            .substring(0, 12)
            .trimEnd()
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        return Sale(
            orderID = orderID,
            amount = data.requestAmount ?: 0.0,
            method = data.paymentMethods?.firstOrNull()?.let { s -> TradeType.fromValue(s) },
            action = null
        )
    }

    /**
     * Printing and settlement are not supported by default and return null unless a subclass
     * overrides them.
     */
    protected open fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? = null
    protected open fun onSettlement(command: Command, data: SettlementPayload): Action? = null

    /**
     * Returns null when terminal_id is absent or is a JSON null.
     */
    open fun terminalID(data: JsonElement?): String? = data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull

    open suspend fun ping(device: BaseTerminalDevice): Boolean = try {
        // Sends a TEST transaction to the first NTT port. Only a Result.Success counts as
        // reachable.
        wifi.connectWithMutex(
            device = device,
            port = NTT_PORTS.first(),
            data = mapOf("transaction_type" to JsonPrimitive("TEST"))
        ) is Result.Success
    } catch (e: Exception) {
        // Any exception, including connection failures, is reported as unreachable instead of
        // being thrown.
        false
    }

    /**
     * Only PAY and VOID map to terminal actions. Every other command type, including null, gets an
     * empty list.
     */
    open fun toActions(commandType: CommandType?): List<TerminalAction> =
        when (commandType) {
            CommandType.PAY -> listOf(NTTTransactionType.SALE)
            CommandType.VOID -> listOf(NTTTransactionType.VOID)
            else -> emptyList()
        }
}
