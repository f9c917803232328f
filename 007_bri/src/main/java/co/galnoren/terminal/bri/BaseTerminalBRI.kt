package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.bri.data.BRIPayload
import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.BriStatus
import co.galnoren.terminal.bri.data.BriTerminalResult
import co.galnoren.terminal.bri.data.SaleMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod
import co.galnoren.terminal.bri.data.TerminalDevice
import co.galnoren.terminal.bri.data.VoidRequest
import co.galnoren.terminal.bri.data.formatDateTime
import co.galnoren.terminal.bri.data.toError
import co.galnoren.terminal.bri.data.toOffset
import co.galnoren.terminal.bri.di.getBriBluetoothService
import co.galnoren.terminal.bri.emulated.FakeResponseGenerator
import co.galnoren.terminal.bri.service.BriEDCWebSocketService
import co.galnoren.terminal.bri.utils.approval
import co.galnoren.terminal.bri.utils.referenceID
import co.galnoren.terminal.bri.utils.referenceNumber
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.base.ResultListener
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ErrorCode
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
import co.galnoren.terminal.core.di.BluetoothService
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.di.deviceIPAddress
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.toJsonPrimitive
import co.galnoren.terminal.core.util.xenJson
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Provider name "BRI" with currency "IDR"; ping only tries the first of BRI_PORTS.
 */
internal open class BaseTerminalBRI() : TerminalOperation(
    TerminalProvider("BRI", "IDR", BRI_PORTS),
    true
) {
    private val wifi: BriEDCWebSocketService = BriEDCWebSocketService(
        resultFlow,
        { appModule.retryRule(it) },
        { appModule.wssClient() })
    /**
     * Payments in this list get their result's order ID checked in doAction and sync as "PAYMENT"
     * in toServicePayload. CARD_VERIFICATION is not in it.
     */
    internal val paymentActions = listOf(
        BRITerminalAction.SALE.value,
        BRITerminalAction.CONTACTLESS.value,
        BRITerminalAction.INSTALLMENT.value,
    )
    internal val voidActions = listOf(
        BRITerminalAction.VOID.value,
    )

    internal val refundActions = listOf(
        BRITerminalAction.REFUND_QRIS.value,
    )

    private val fakeGenerator: BaseFakeResponseGenerator = FakeResponseGenerator
    protected val bluetooth: BluetoothService = getBriBluetoothService(resultFlow)
    override fun getWifi(): BriEDCWebSocketService = wifi

    /**
     * Matched against transactions.status after lowercasing, and also gates CHECK_TRX responses in
     * toServicePayload.
     */
    private val successStatuses = listOf(
        BriStatus.SUCCESS.value,
        BriStatus.REFUND.value,
        BriStatus.PAID.value,
    )

    override suspend fun checkStatus(
        payload: Action,
        device: BaseTerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? {
        // With no order ID there is nothing to query, so null rather than an error.
        val orderId = payload.transactionOrderID ?: return null

        // Only these actions can be looked up by order ID. Any other action gets NO_DATA_FOUND,
        // not null.
        if (payload.terminalAction !in listOf(
                BRITerminalAction.CONTACTLESS,
                BRITerminalAction.CARD_VERIFICATION,
                BRITerminalAction.SALE,
                BRITerminalAction.SALE_COMPLETION
            )
        )
            return ErrorCode.NO_DATA_FOUND.toResult()
        // A device passed in wins over the stored one. With neither, the result is null.
        val currentDevice = device ?: this.device ?: return null
        val job = ActionJob()
        // The status query carries only the order ID, whatever fields the original action had.
        val payload = BRIAction.CheckStatus(orderId, null, null, false)
        return doAction(
            job,
            payload,
            currentDevice,
            orderId,
            paymentRequestId,
            isSimulation ?: this.isSimulation
        ).also {
            XLogger.debug("[onRefresh] ${it.data} ${it.data?.orderID} ${it.error}")
        }
    }
    /**
     * Set only when a payment, card verification or installment ends in Status.SUCCESS. A failed
     * attempt keeps the previous value.
     */
    var latestPayment: TerminalResult? = null
        private set

    open suspend fun onRefresh(
        payload: Action,
        device: BaseTerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?,
    ): Result<TerminalResult>? {
        return checkStatus(payload, device, paymentRequestId, isSimulation)
    }

    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: BaseTerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        val result = super.doAction(
            actionJob,
            payload,
            device,
            orderId,
            paymentRequestId,
            isSimulation,
            isSynchronize
        )
        // Matching against paymentActions relies on terminalAction.toString() equalling the
        // action's value string.
        val action = payload.terminalAction.toString()
        val isPayment = action in paymentActions
        XLogger.debug("[isPayment] $action : $isPayment")
        val requestOrderId = payload.transactionOrderID
        val resultId = result.data?.orderID
        XLogger.debug("[Order ID] $requestOrderId = $resultId")
        // a payment answered with another order's data is looked up again by its own order ID
        if (isPayment && requestOrderId != resultId) {
            // checkStatus returns null when there is no order ID or device. That case becomes
            // NO_DATA_FOUND, so a mismatched result is never passed on.
            return checkStatus(payload, device, paymentRequestId, isSimulation) ?: ErrorCode.NO_DATA_FOUND.toResult()
        }
        return result
    }

    fun transformJsonToResult(json: JsonElement): TerminalResult {
        return xenJson.decodeFromJsonElement<BriTerminalResult>(json).toTerminalResult()
    }

    /**
     * payload.data is added last, so its keys override pos_address and time_stamp. pos_address is
     * left out when deviceIPAddress is null.
     */
    fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        return listOfNotNull(
            deviceIPAddress?.toJsonPrimitive("pos_address"),
            "time_stamp" to JsonPrimitive(formatDateTime(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))),
        ).toMap() + payload.data
    }

    /**
     * Null JSON gives null. When toError finds an error, the decoded result still travels inside
     * Result.Error.
     */
    fun toResult(json: JsonElement?): Result<TerminalResult>? {
        return json?.let {
            val result = xenJson.decodeFromJsonElement<BriTerminalResult>(it)
            val error = result.toError()
            if (error != null) Result.Error(result, error)
            else Result.Success(result)
        }?.map { it?.toTerminalResult() }
    }

    fun toTerminalResult(json: JsonElement?): TerminalResult? {
        return json?.let { xenJson.decodeFromJsonElement<BriTerminalResult>(it).toTerminalResult() }
    }

    /**
     * Takes the first BRI method whose value occurs in the text, ignoring case, so entry order
     * decides overlaps. Qris maps to QR and Brizzi to BRIZZI. Any other match is CARD, and no
     * match gives null.
     */
    fun toPaymentMethod(value: String): PaymentMethod? {
        return co.galnoren.terminal.bri.data.PaymentMethod.entries.find { value.contains(it.value, true) }?.let {
            when (it) {
                co.galnoren.terminal.bri.data.PaymentMethod.Qris -> co.galnoren.terminal.core.data.PaymentMethod.QR
                co.galnoren.terminal.bri.data.PaymentMethod.Brizzi -> co.galnoren.terminal.core.data.PaymentMethod.BRIZZI
                else -> co.galnoren.terminal.core.data.PaymentMethod.CARD
            }
        }
    }

    /**
     * Branch order matters. A CHECK_TRX response for a transaction that did not succeed syncs
     * nothing. Any transaction with a paymentRequestId then syncs as "CALLBACK" whatever its
     * status. Only after that do successful transactions split into PAYMENT and VOID.
     */
    fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        val response = xenJson.decodeFromJsonElement<BriTerminalResult>(json)
        XLogger.debug("action: ${response.action} status: ${response.status}")
        return when {
            response.action == BRITerminalAction.CHECK_TRX && transactions.status.lowercase() !in successStatuses -> {
                null to null
            }
            transactions.paymentRequestId != null -> {
                "CALLBACK" to syncCallback(transactions, json)
            }
            transactions.status.lowercase() in successStatuses -> when {
                transactions.action in paymentActions -> {
                    "PAYMENT" to syncCallback(transactions, json)
                }
                // A successful status check is reported the same way as the payment it found.
                BRITerminalAction.CHECK_TRX.value == transactions.action -> {
                    "PAYMENT" to syncCallback(transactions, json)
                }
                // QRIS refunds are reported as voids.
                transactions.action in refundActions -> {
                    "VOID" to syncCallback(transactions, json)
                }
                // Passes when approval or referenceID is anything but "N/A", null included. A void
                // where both are "N/A" syncs nothing.
                transactions.action in voidActions && listOf(
                    response.approval,
                    response.referenceID
                ).any { it != "N/A" } -> {
                    "VOID" to syncCallback(transactions, json)
                }

                else -> {
                    null to null
                }
            }
            else -> {
                null to null
            }
        }
    }

    /**
     * QRIS payments carry referenceId and drop the card fields (card name, approval, batch, trace,
     * category). Card payments do the reverse. The flags are true only for the exact text "true".
     */
    private fun syncPaymentData(
        transactions: Transactions,
        method: co.galnoren.terminal.bri.data.PaymentMethod,
        response: BriTerminalResult,
        amount: Double
    ): JsonElement {
        val qris = method == co.galnoren.terminal.bri.data.PaymentMethod.Qris
        return BRIPayload(
            terminalId = response.acqTid ?: transactions.tid,
            transactionId = response.transactionID.orEmpty(),
            transactionDate = response.toApiTransactionDate(),
            pan = response.pan.orEmpty(),
            cardNo = response.cardName.takeIf { !qris },
            message = response.message.orEmpty(),
            amount = amount,
            approval = response.approval.takeIf { !qris }.orEmpty(),
            batchNumber = response.batchNumber.takeIf { !qris }.orEmpty(),
            traceNumber = response.traceNumber.takeIf { !qris }.orEmpty(),
            referenceId = response.referenceID.takeIf { qris }.orEmpty(),
            actualAmount = amount,
            method = method,
            cardCategory = response.cardCategory.takeIf { !qris },
            isCredit = response.isCredit == "true",
            isOffUs = response.isOffUs == "true",
            referenceNumber = response.referenceNumber.orEmpty(),
        ).let {
            xenJson.encodeToJsonElement(it)
        }
    }

    private fun syncVoidData(
        transactions: Transactions,
        method: co.galnoren.terminal.bri.data.PaymentMethod,
        request: JsonObject,
        response: BriTerminalResult
    ): JsonElement {
        val qris = method == co.galnoren.terminal.bri.data.PaymentMethod.Qris
        // A reff_id sent in the request takes precedence over the reference ID reported back by
        // the terminal.
        val resultRequestId = if (request.containsKey("reff_id")) {
            request.getValue("reff_id").jsonPrimitive.content
        } else {
            response.referenceID.toString()
        }
        return VoidRequest(
            orderId = transactions.orderId,
            terminalId = response.acqTid ?: transactions.tid,
            transactionDate = response.toApiTransactionDate(),
            method = method,
            approval = response.approval.takeIf { !qris }.orEmpty(),
            batchNumber = response.batchNumber.takeIf { !qris }.orEmpty(),
            referenceId = resultRequestId.takeIf { qris }.orEmpty(),
        ).let {
            xenJson.encodeToJsonElement(it)
        }
    }

    // uses the order ID as trx_id when the terminal sent none or "N/A"
    private fun syncCallback(transactions: Transactions, response: JsonElement): JsonElement {
        return response.jsonObject.let {
            if (it.containsKey("trx_id")) {
                val content = it.getValue("trx_id").jsonPrimitive.contentOrNull
                if (content == "N/A") {
                    updateJsonObjectValue(response.jsonObject, "trx_id", JsonPrimitive(transactions.orderId))
                } else {
                    response
                }
            } else {
                updateJsonObjectValue(response.jsonObject, "trx_id", JsonPrimitive(transactions.orderId))
            }
        }
    }

    /**
     * Copies every entry, then puts the key, so an existing value is replaced and a missing key is
     * added. The input object is left unchanged.
     */
    fun updateJsonObjectValue(jsonObject: JsonObject, key: String, newValue: JsonElement): JsonObject {
        return buildJsonObject {
            jsonObject.forEach { (k, v) ->
                put(k, v)
            }
            put(key, newValue)
        }
    }

    /**
     * Turns a space-separated date and time into ISO style with "T", then appends the system zone
     * offset from toOffset. A missing date gives an empty string.
     */
    private fun BriTerminalResult.toApiTransactionDate(): String {
        return transactionDate?.replace(" ", "T")
            ?.plus(TimeZone.currentSystemDefault().toOffset()).orEmpty()
    }

    override fun getFakeGenerator(): BaseFakeResponseGenerator {
        return fakeGenerator
    }

    /**
     * The QR timeout applies only when paymentMethod equals PaymentMethod.QR's string form.
     * Anything else, including null, uses the card timeout.
     */
    override fun getTimeoutType(action: Action): TimeoutType? {
        val qr = action.paymentMethod
        XLogger.debug("[action] $qr")
        return if (qr == co.galnoren.terminal.core.data.PaymentMethod.QR.toString())
            TimeoutType.QR else TimeoutType.CARD
    }

    fun setTerminalDevice(device: BaseTerminalDevice) {
        this.device = device
    }

    /**
     * Null, or a value that is not an integer, counts as 0.
     */
    fun transformValue(json: JsonPrimitive?): Int {
        return json?.intOrNull ?: 0
    }

    /**
     * Null or non-numeric text counts as 0.
     */
    fun transformValue(json: String?): Int {
        return json?.toIntOrNull() ?: 0
    }

    private fun paymentIntent(
        payload: BRIAction.Payment<Int>,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return paymentIntent(payload, device, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    /**
     * Only a successful result is remembered as latestPayment, before the callback runs.
     */
    fun paymentIntent(
        payment: BRIAction.Payment<Int>,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(payment, device, isSimulation) { data, error ->
            if (data?.status?.equals(Status.SUCCESS) == true) {
                latestPayment = data
            }
            callback(data, error)
        }
    }

    private fun createPaymentIntent(
        payload: BRIAction.Payment<Int>,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return createPaymentIntent(payload, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    private fun createPaymentIntent(
        payload: BRIAction.Payment<Int>,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // The card-verification action is built from the payment, with its method resolved through
        // toPaymentMethod.
        val action = BRIAction.CardVerification.fromPayment(payload, this::toPaymentMethod)
        return runAction(action, device, isSimulation) { data, error ->
            if (data?.status?.equals(Status.SUCCESS) == true) {
                latestPayment = data
            }
            callback(data, error)
        }
    }

    private fun collectPaymentMethod(
        payload: BriTerminalResult,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return collectPaymentMethod(payload, device, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    private fun collectPaymentMethod(
        payload: BriTerminalResult,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // A list mixing String and Int is typed as List<Any>, hence the casts below. They always
        // hold because of the order of the list items.
        val (transactionId, amount, terminalReference) = listOf(
            payload.transactionID.orEmpty(),
            transformValue(payload.amount),
            payload.approval.orEmpty()
        )
        return collectPaymentMethod(
            transactionId as String,
            amount as Int,
            terminalReference as String,
            device,
            isSimulation,
            callback
        )
    }

    fun collectPaymentMethod(
        transactionId: String,
        amount: Int,
        terminalReference: String,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return collectPaymentMethod(
            transactionId,
            amount,
            terminalReference,
            device,
            isSimulation
        ) { data, error ->
            listener(data, error)
        }
    }

    private fun collectPaymentMethod(
        transactionId: String,
        amount: Int,
        terminalReference: String,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(
            BRIAction.SaleCompletion(
                transactionId,
                amount,
                terminalReference.approval()
            ), device, isSimulation, callback
        )
    }

    fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return cancelPaymentIntent(result, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Destructured from a List<Any>, so both values are cast back below.
        val (method, referenceNumber) = listOf(
            SaleMethod.fromPaymentMethod(result.paymentMethod),
            result.terminalReference.orEmpty()
        )
        return cancelPaymentIntent(
            method as SaleMethod,
            referenceNumber as String,
            isSimulation,
            callback
        )
    }

    fun cancelPaymentIntent(
        method: SaleMethod,
        traceNumber: String,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return cancelPaymentIntent(method, traceNumber, isSimulation) { data, error ->
            listener(data, error)
        }
    }


    fun cancelPaymentIntent(
        method: SaleMethod,
        traceNumber: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // QRIS is refunded by reference ID. Other methods are voided by trace number, and a
        // non-numeric trace becomes 0.
        val action = if (method == SaleMethod.QRIS) {
            BRIAction.RefundQris(traceNumber.referenceID(), method)
        } else {
            BRIAction.Void(traceNumber.toIntOrNull() ?: 0, method)
        }
        return runAction(action, device, isSimulation, callback)
    }

    fun printReceiptIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return printReceiptIntent(result, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    fun printReceiptIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        val (method, referenceNumber) = listOf(
            SaleMethod.fromPaymentMethod(result.paymentMethod),
            result.terminalReference.orEmpty()
        )
        return printReceiptIntent(
            method as SaleMethod,
            referenceNumber as String,
            isSimulation,
            callback
        )
    }

    fun printReceiptIntent(
        method: SaleMethod,
        listener: ResultListener
    ): ActionJob {
        return printReceiptIntent(method) { data, error ->
            listener(data, error)
        }
    }

    fun printReceiptIntent(
        method: SaleMethod,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return printReceiptIntent(method, null, isSimulation, callback)
    }

    fun printReceiptIntent(
        method: SaleMethod,
        traceNumber: String? = null,
        listener: ResultListener
    ): ActionJob {
        return printReceiptIntent(method, traceNumber) { data, error ->
            listener(data, error)
        }
    }

    fun printReceiptIntent(
        method: SaleMethod,
        traceNumber: String? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // A QRIS receipt is fetched as a status check by reference number. Other methods reprint
        // the last receipt when no trace is given. A given trace must be numeric, since toInt
        // throws otherwise.
        val action: BRIAction = if (method == SaleMethod.QRIS) {
            BRIAction.CheckStatus(
                referenceNumber = traceNumber?.referenceNumber().orEmpty()
            )
        } else {
            if (traceNumber == null) BRIAction.ReprintLast(method)
            else BRIAction.ReprintAny(traceNumber.toInt(), method)
        }
        return runAction(action, device, isSimulation, callback)
    }

    fun settlementIntent(method: SaleMethod, listener: ResultListener): ActionJob {
        return settlementIntent(method) { data, error ->
            listener(data, error)
        }
    }

    fun settlementIntent(
        method: SaleMethod,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(BRIAction.Settlement(method), device, isSimulation, callback)
    }

    fun doInstallment(installment: BRIAction.Installment<Int>, listener: ResultListener): ActionJob {
        return doInstallment(installment) { data, error ->
            listener(data, error)
        }
    }

    fun doInstallment(
        installment: BRIAction.Installment<Int>,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(installment, device, isSimulation) { data, error ->
            if (data?.status?.equals(Status.SUCCESS) == true) {
                latestPayment = data
            }
            callback(data, error)
        }
    }

    /**
     * Without a method, the refund is QRIS.
     */
    fun doRefund(referenceID: String, listener: ResultListener): ActionJob {
        return doRefund(referenceID, SaleMethod.QRIS) { data, error ->
            listener(data, error)
        }
    }

    fun doRefund(
        referenceID: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return doRefund(referenceID, SaleMethod.QRIS, isSimulation, callback)
    }

    fun doRefund(referenceID: String, method: SaleMethod, listener: ResultListener): ActionJob {
        return doRefund(referenceID, method) { data, error ->
            listener(data, error)
        }
    }

    fun doRefund(
        referenceID: String,
        method: SaleMethod,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(BRIAction.RefundQris(referenceID, method), device, isSimulation, callback)
    }

    /**
     * QRIS status is queried by reference number alone, with no order ID.
     */
    fun checkStatusQris(
        referenceNumber: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return checkStatus(
            null,
            referenceNumber,
            SaleMethod.QRIS,
            isSimulation,
            callback
        )
    }

    /**
     * Queries by order ID only, with no method.
     */
    fun checkStatus(
        orderID: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return checkStatus(orderID, null, null, isSimulation, callback)
    }

    private fun checkStatus(
        orderID: String? = null,
        referenceNumber: String?,
        method: SaleMethod?,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return checkStatus(orderID, referenceNumber, method, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    private fun checkStatus(
        orderID: String? = null,
        referenceNumber: String? = null,
        method: SaleMethod?,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(
            BRIAction.CheckStatus(
                orderID,
                referenceNumber,
                method,
            ),
            device,
            isSimulation,
            callback
        )
    }

    /**
     * Without an order ID no action is built. Only the first requested payment method counts.
     */
    override fun onPay(command: Command, data: PayPayload): Action? {
        val orderId = command.orderId ?: return null
        // service payment methods are compared with their "ID_" prefix
        val paymentMethod = data.paymentMethods?.firstOrNull()?.let {
            // Service values are compared with their "ID_" prefix, so "QRIS" and "ID_QRIS" match
            // the same entry.
            if (it.startsWith("ID_")) it
            else {
                "ID_$it"
            }
        }
        // A missing amount becomes 0.
        val amount = data.requestAmount ?: 0
        return if (paymentMethod == ServicePaymentMethod.ID_INSERT_CARD.value) {
            BRIAction.Sale(orderId, amount, SaleMethod.PURCHASE)
        } else if (paymentMethod == ServicePaymentMethod.ID_CONTACTLESS.value) {
            BRIAction.Contactless(orderId, amount)
        } else if (paymentMethod == ServicePaymentMethod.ID_BRIZZI.value) {
            BRIAction.Sale(orderId, amount, SaleMethod.BRIZZI)
        } else if (paymentMethod == ServicePaymentMethod.ID_QRIS.value) {
            BRIAction.Sale(orderId, amount, SaleMethod.QRIS)
        } else {
            // An unrecognised or missing method falls back to a Sale with its default method.
            BRIAction.Sale(orderId, amount)
        }
    }

    override fun onVoid(
        command: Command,
        data: VoidPayload
    ): Action? {
        // No transaction ID means no void action.
        val transactionId = data.transactionId
        val method =
            data.paymentMethod?.let { it.toSaleMethod() } ?: SaleMethod.NONE
        return transactionId?.let {
            if (method == SaleMethod.QRIS) {
                BRIAction.RefundQris(it, method)
            } else BRIAction.Void(it.split("|").firstOrNull()?.toIntOrNull() ?: 0, method)
        }
    }

    override fun onSettlement(
        command: Command,
        data: SettlementPayload
    ): Action? {
        // A missing payment method settles with SaleMethod.NONE.
        val method =
            data.paymentMethod?.let { it.toSaleMethod() } ?: SaleMethod.NONE
        return BRIAction.Settlement(method = method)
    }

    override fun terminalID(data: JsonElement?): String? {
        data ?: return null
        // Null when acq_tid is absent or a JSON null. A non-object payload throws.
        return data.jsonObject["acq_tid"]?.jsonPrimitive?.contentOrNull
    }

    override suspend fun ping(device: BaseTerminalDevice): Boolean {
        try {
            // The device counts as reachable when the connection reports DECLINED_BY_READER. A
            // cancellation also counts. Other exceptions and error codes count as unreachable.
            val result = getWifi().connectWithMutex(device, BRI_PORTS.first(), null)
            return result.error?.code == ErrorCode.DECLINED_BY_READER
        } catch (e: RetryCancellationException) {
            return true
        } catch (e: CancellationException) {
            return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * A null command type gives no actions, and so do UNKNOWN and REFUND.
     */
    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return commandType?.let {
            when (it) {
                CommandType.PAY -> listOf(
                    BRITerminalAction.SALE,
                    BRITerminalAction.CONTACTLESS,
                    BRITerminalAction.CARD_VERIFICATION,
                    BRITerminalAction.INSTALLMENT,
                )

                CommandType.VOID -> listOf(
                    BRITerminalAction.VOID,
                    BRITerminalAction.REFUND_QRIS
                )

                // CHECK_STATUS is included because QRIS receipts are served through a status
                // check.
                CommandType.PRINT_RECEIPT -> listOf(
                    BRITerminalAction.REPRINT_ANY,
                    BRITerminalAction.REPRINT_LAST,
                    BRITerminalAction.CHECK_STATUS,
                )

                CommandType.SETTLE -> listOf(
                    BRITerminalAction.SETTLEMENT,
                )

                CommandType.UNKNOWN -> listOf()
                CommandType.REFUND -> listOf()
            }
        }.orEmpty()
    }

    override fun onPrintReceipt(
        command: Command,
        data: PrintReceiptPayload
    ): Action {
        val method =
            data.paymentMethod?.let { it.toSaleMethod() } ?: SaleMethod.NONE
        // QRIS receipts look up the transaction by reference number. A missing ID becomes an empty
        // reference.
        if (method == SaleMethod.QRIS) {
            val transactionId = data.transactionId.orEmpty()
            return BRIAction.CheckStatus(referenceNumber = transactionId, method = method)
        }
        // Without a transaction ID, the last receipt is reprinted.
        val transactionId = data.transactionId ?: return BRIAction.ReprintLast(method)
        // Only the part before "|" is used as the trace number. Non-numeric text gives 0.
        return BRIAction.ReprintAny(
            transactionId.split("|").firstOrNull()?.toIntOrNull() ?: 0,
            method
        )
    }
}
