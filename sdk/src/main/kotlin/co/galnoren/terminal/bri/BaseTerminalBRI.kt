/*
 * Connects the app to a BRI payment terminal through a WebSocket service and a Bluetooth service.
 * It turns app calls and server commands into BRIAction requests, and turns the terminal's JSON
 * replies into TerminalResult values. The public intent methods (payment, installment, cancel,
 * print, settle, refund and status) each build a BRIAction and pass it to the inherited runAction;
 * each listener overload only forwards to its callback overload. Server commands arrive through
 * onPay, onVoid, onSettlement and onPrintReceipt, which map payload fields to the same actions.
 * Replies are decoded as BriTerminalResult, toServicePayload decides which ones are forwarded, and
 * successful payments are kept in latestPayment.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.bri.data.BRIPayload
import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.BriStatus
import co.galnoren.terminal.bri.data.BriTerminalResult
import co.galnoren.terminal.bri.data.ResponsePaymentMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod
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
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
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
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.toJsonPrimitive
import co.galnoren.terminal.core.util.xenJson

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ulid.ULID

/**
 * The provider is named "BRI", uses currency "IDR" and takes the port list BRI_PORTS; ping probes
 * the first port in that list. The class is open, so a subclass can supply its own emulated
 * terminal through getFakeGenerator.
 */
open class BaseTerminalBRI : TerminalOperation(TerminalProvider("BRI", "IDR", BRI_PORTS), true) {
    /**
     * This service and the bluetooth service both publish into the inherited resultFlow, so
     * replies from either transport arrive on one stream. appModule.retryRule decides, for each
     * error, whether a failed attempt is retried, and the builder lambda gets its client from
     * appModule.wssClient.
     */
    override val communicationService: TerminalCommunicationService = BriEDCWebSocketService(
        resultFlow = resultFlow,
        shouldRetry = { appModule.retryRule(it) },
        builder = { appModule.wssClient() }
    )

    /**
     * These are terminal action strings that count as payments. doAction compares them with the
     * action's toString and re-checks the order ID of their replies, and toServicePayload forwards
     * their replies under the PAYMENT label.
     */
    internal val paymentActions = listOf(
        BRITerminalAction.SALE.value,
        BRITerminalAction.CONTACTLESS.value,
        BRITerminalAction.INSTALLMENT.value
    )

    /**
     * Replies to these actions are forwarded as VOID only when their approval and reference ID are
     * not both "N/A".
     */
    internal val voidActions = listOf(
        BRITerminalAction.VOID.value,
    )

    /**
     * Successful replies to QRIS refunds are forwarded under the VOID label, the same as voids.
     */
    internal val refundActions = listOf(
        BRITerminalAction.REFUND_QRIS.value,
    )

    protected override val bluetooth: BluetoothService = getBriBluetoothService(resultFlow = resultFlow)
    /**
     * toServicePayload lowercases the transaction status before it checks the status against these
     * values.
     */
    private val successStatuses = listOf(BriStatus.SUCCESS, BriStatus.REFUND, BriStatus.PAID).map { it.value }
    /**
     * This shared emulated terminal is what getFakeGenerator returns unless a subclass overrides
     * it.
     */
    private val fakeGenerator: BaseFakeResponseGenerator = FakeResponseGenerator

    /**
     * Holds the last Status.SUCCESS result from paymentIntent, createPaymentIntent or
     * doInstallment. It is updated before the caller's callback runs. The setter is private, so
     * only this class can change it, and this class never clears it.
     */
    var latestPayment: TerminalResult? = null
        private set

    /**
     * A refresh is the same lookup as checkStatus and has the same null and DATA_NOT_FOUND
     * outcomes.
     */
    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = checkStatus(payload, device, paymentRequestId, isSimulation)

    /**
     * Looks up a transaction on the terminal by its order ID. It returns null when the payload has
     * no transactionOrderID, or when no device is passed and none is set on the instance. It
     * returns DATA_NOT_FOUND when the action is not contactless, card verification, sale or sale
     * completion. An explicit device or simulation flag takes priority over the instance's own.
     */
    override suspend fun checkStatus(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? {
        val id = payload.transactionOrderID ?: return null

        val actions = listOf(
            BRITerminalAction.CONTACTLESS,
            BRITerminalAction.CARD_VERIFICATION,
            BRITerminalAction.SALE,
            BRITerminalAction.SALE_COMPLETION
        )
        if (payload.terminalAction !in actions) return ErrorCode.DATA_NOT_FOUND.toResult()

        val targetDevice = device ?: this.device ?: return null

        // The lookup runs as a CheckStatus action through doAction, under a new ActionJob rather
        // than the caller's job.
        val paymentAction = BRIAction.CheckStatus(id)
        val result = doAction(
            ActionJob(),
            paymentAction,
            targetDevice,
            id,
            paymentRequestId,
            isSimulation ?: this.isSimulation,
        )
        // The one-second pause comes after the reply, so each lookup returns at least a second
        // later than the terminal answers.
        delay(1000)
        XLogger.debug("[onRefresh] ${result.data} ${result.data?.orderID} ${result.error}")

        return result
    }

    /**
     * Runs the action through the base class, then protects payments against a reply that belongs
     * to a different order. For sale, contactless and installment, the result is replaced by
     * checkStatus for the requested order when the reply's orderID differs from the request's
     * transactionOrderID. A missing reply ID counts as different unless the request also has none.
     * isSynchronize is not passed on to that lookup.
     */
    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        val data = super.doAction(actionJob, payload, device, orderId, paymentRequestId, isSimulation, isSynchronize)
        val action = payload.terminalAction.toString()
        val isPayment = action in paymentActions
        XLogger.debug("[isPayment] $action : $isPayment")
        val requestTransactionID = payload.transactionOrderID
        val resultTransactionID = data.data?.orderID
        XLogger.debug("[Order ID] $requestTransactionID = $resultTransactionID")
        // For example, if the request is for order A and the reply is for order B, the caller
        // receives the status of A, or DATA_NOT_FOUND if that lookup returns null. An installment
        // mismatch also ends as DATA_NOT_FOUND, because the action list in checkStatus does not
        // include INSTALLMENT.
        if (isPayment && requestTransactionID != resultTransactionID) {
            return checkStatus(payload, device, paymentRequestId, isSimulation) ?: ErrorCode.DATA_NOT_FOUND.toResult()
        }
        return data
    }

    /**
     * Decodes with xenJson into BriTerminalResult. A reply that does not fit that shape throws a
     * serialization exception instead of returning a partial result.
     */
    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        val result = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), json)
        return result.toTerminalResult()
    }

    /**
     * Builds the JSON fields sent with every request. pos_address is included only when
     * deviceIPAddress is known, and time_stamp is the current local time in the system time zone.
     * The action's own data is added last, so any key it shares with these fields replaces the
     * base value.
     */
    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        val baseData = listOfNotNull(
            deviceIPAddress?.toJsonPrimitive("pos_address"),
            "time_stamp" to JsonPrimitive(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).formatDateTime()),
        ).toMap()

        return baseData.plus(payload.data)
    }

    /**
     * Null JSON gives null. Otherwise the decoded reply's toError chooses the branch: an error
     * gives Result.Error carrying the reply, and no error gives Result.Success. map then applies
     * toTerminalResult to the chosen result.
     */
    override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?): Result<TerminalResult>? {
        if (json == null) return null

        val result = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), json)
        val error = result.toError()

        return (if (error != null) Result.Error(result, error)
        else Result.Success(result)).map { it?.toTerminalResult() }
    }

    /**
     * This is the null-tolerant form of transformJsonToResult. Null JSON gives null, and any other
     * value is decoded the same way.
     */
    override fun toTerminalResult(terminalDevice: TerminalDevice?, json: JsonElement?): TerminalResult? {
        if (json == null) return null

        val result = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), json)

        return result.toTerminalResult()
    }

    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        // The first entry whose value appears anywhere in the string wins, ignoring case, so entry
        // order matters. NA's empty value is skipped, since it would match every string. Any match
        // other than QRIS or BRIZZI is CARD; no match is null.
        return when (ResponsePaymentMethod.entries.firstOrNull { it.value.isNotEmpty() && value.contains(it.value, ignoreCase = true) }) {
            ResponsePaymentMethod.QRIS -> GenericPaymentMethod.QR
            ResponsePaymentMethod.BRIZZI -> GenericPaymentMethod.BRIZZI
            null -> null
            else -> GenericPaymentMethod.CARD
        }
    }

    /**
     * will return callback if payment is paid and
     * contains paymentRequestId
     */
    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        // Checks run in this order. First, a CHECK_TRX reply for a transaction without a success
        // status is dropped. Next, any transaction with a paymentRequestId is sent as CALLBACK,
        // whatever its status. Next, any transaction without a success status is dropped. All
        // remaining transactions are labelled by their action. For example, a failed SALE with a
        // paymentRequestId still gives CALLBACK, and the same SALE without one gives null to null.
        val response = xenJson.decodeFromJsonElement<BriTerminalResult>(json)
        XLogger.debug("action: ${response.action} status: ${response.status}")
        if (response.action == BRITerminalAction.CHECK_TRX) {
            if (transactions.status.lowercase() !in successStatuses) return null to null
        }

        if (transactions.paymentRequestId != null) {
            return "CALLBACK" to syncCallback(transactions, json)
        }

        if (transactions.status.lowercase() !in successStatuses) return null to null

        return when (transactions.action) {
            in paymentActions -> "PAYMENT" to syncCallback(
                transactions,
                json
            )

            BRITerminalAction.CHECK_TRX.value -> "PAYMENT" to syncCallback(
                transactions,
                json
            )

            in refundActions -> "VOID" to syncCallback(
                transactions,
                json
            )

            in voidActions -> {
                // A void is dropped only when its approval and reference ID are both "N/A"; one
                // real value is enough to forward it.
                val isValidVoid = !listOf(response.approval, response.referenceID).all { it == "N/A" }
                if (isValidVoid) "VOID" to syncCallback(transactions, json) else null to null
            }

            else -> null to null
        }
    }

    /**
     * Builds the BRIPayload for a payment reply. For QRIS, only the reference ID is kept, and card
     * principle, approval, batch, trace and issuing bank are left empty or null. For other methods
     * it is the reverse. The serial number falls back to the transaction's tid when the reply's
     * acqTid is null. Net amount and transaction amount both take the given amount. isCredit and
     * isOffUs are true only for the exact string "true".
     */
    private fun syncPaymentData(
        transactions: Transactions,
        method: ResponsePaymentMethod,
        response: BriTerminalResult,
        amount: Double,
    ): JsonElement {
        val isQris = method == ResponsePaymentMethod.QRIS
        val payload = BRIPayload(
            serialNumber = response.acqTid ?: transactions.tid,
            transactionDate = response.toApiTransactionDate(),
            cardNumber = response.pan.orEmpty(),
            cardPrinciple = response.cardName.takeIf { !isQris },
            remark = response.message.orEmpty(),
            netAmount = amount,
            approvalCode = response.approval.takeIf { !isQris }.orEmpty(),
            batchNo = response.batchNumber.takeIf { !isQris }.orEmpty(),
            traceNo = response.traceNumber.takeIf { !isQris }.orEmpty(),
            refId = response.referenceID.takeIf { isQris }.orEmpty(),
            transactionAmount = amount,
            issuingBank = response.cardCategory.takeIf { !isQris },
            referenceNumber = response.referenceNumber.orEmpty(),
            paymentMethod = method,
            isCredit = response.isCredit == "true",
            isOffUs = response.isOffUs == "true",
            transactionId = response.transactionID.orEmpty(),
        )
        return xenJson.encodeToJsonElement(BRIPayload.serializer(), payload)
    }

    /**
     * Builds the VoidRequest for a void or refund reply, using the transaction's orderId as
     * paymentRequestId. The reference ID comes from the request's reff_id when that key exists,
     * otherwise from the reply, and it is sent only for QRIS. Approval code and batch number are
     * sent only for other methods.
     */
    private fun syncVoidData(
        transactions: Transactions,
        method: ResponsePaymentMethod,
        request: JsonObject,
        response: BriTerminalResult
    ): JsonElement {
        val qris = method == ResponsePaymentMethod.QRIS
        val resultRequestId = if (request.containsKey("reff_id")) {
            request.getValue("reff_id").jsonPrimitive.content
        } else {
            response.referenceID.toString()
        }
        return VoidRequest(
            paymentRequestId = transactions.orderId,
            serialNumber = response.acqTid ?: transactions.tid,
            transactionDate = response.toApiTransactionDate(),
            paymentMethod = method,
            approvalCode = response.approval.takeIf { !qris }.orEmpty(),
            batchNo = response.batchNumber.takeIf { !qris }.orEmpty(),
            refId = resultRequestId.takeIf { qris }.orEmpty(),
        ).let {
            xenJson.encodeToJsonElement(VoidRequest.serializer(), it)
        }
    }

    private fun syncCallback(transactions: Transactions, response: JsonElement): JsonElement {
        // if trx_id is missing or N/A, then
        // overrides it with orderID from client request
        val jsonObject = response.jsonObject
        // A trx_id that is JSON null is not replaced, because its content is null rather than
        // "N/A". Any other value is returned unchanged as well.
        var data = response
        if (!jsonObject.containsKey("trx_id") || jsonObject["trx_id"]?.jsonPrimitive?.contentOrNull == "N/A") {
            data = updateJsonObjectValue(response.jsonObject, "trx_id", JsonPrimitive(transactions.orderId))
        }
        return data
    }

    /**
     * Returns a new object: every entry is copied, then newValue is put under key, replacing any
     * copied value for that key. The object passed in is not modified.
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
     * Replaces every space in the terminal's date-time with "T" and appends the system zone offset
     * from toOffset. A reply without transactionDate gives an empty string, not null.
     */
    private fun BriTerminalResult.toApiTransactionDate(): String {
        return transactionDate?.replace(" ", "T")
            ?.let { "$it${TimeZone.currentSystemDefault().toOffset()}" } ?: ""
    }

    /**
     * The emulated terminal ([FakeResponseGenerator]): answers an action's request payload as the
     * terminal would, with no terminal reached.
     */
    open fun getFakeGenerator(): BaseFakeResponseGenerator {
        return fakeGenerator
    }

    /**
     * Only a payment method equal to the string form of GenericPaymentMethod.QR gets the QR
     * timeout. Null or any other value, including BRIZZI, gets the card timeout.
     */
    override fun getTimeoutType(action: Action): TimeoutType? {
        val action = action.paymentMethod
        XLogger.debug("[action] $action")
        return when (action) {
            GenericPaymentMethod.QR.toString() -> TimeoutType.QR
            else -> TimeoutType.CARD
        }
    }

    /**
     * Sets the inherited device. Intent methods that take no device argument, such as
     * settlementIntent, cancelPaymentIntent and printReceiptIntent, pass this device to runAction.
     */
    fun setTerminalDevice(device: TerminalDevice) {
        this.device = device
    }

    /**
     * Reads a JSON value as an Int. Null or a value that is not an integer gives 0, so a missing
     * amount becomes zero.
     */
    fun transformValue(json: JsonPrimitive?): Int {
        return json?.intOrNull ?: 0
    }

    /**
     * Applies the same rule to a string: "1500" gives 1500, while "15.5", "" or null give 0.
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
     * Runs the payment through runAction. A Status.SUCCESS result is stored in latestPayment
     * before the caller's callback sees it. Any other result, or an error, leaves latestPayment
     * unchanged.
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
        // The card-verification action is built from the payment, with its amount read through
        // transformValue.
        val action = BRIAction.CardVerification.fromPayment(payload, this::transformValue)
        // As in paymentIntent, a successful card verification becomes latestPayment before the
        // callback runs. The action uses the instance's device, because no device argument is
        // taken.
        return runAction(action, device, isSimulation) { data, error ->
            if (data?.status?.equals(Status.SUCCESS) == true) {
                latestPayment = data
            }
            callback(data, error)
        }
    }

    private fun collectPaymentMethod(
        payload: BriTerminalResult,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return collectPaymentMethod(payload, device, isSimulation) { data, error ->
            listener(data, error)
        }
    }

    private fun collectPaymentMethod(
        payload: BriTerminalResult,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Unpacks the reply into transaction ID, amount and approval for sale completion. A
        // missing ID or approval becomes an empty string, and a missing or non-integer amount
        // becomes 0. The list loses the element types, so the casts below restore String, Int and
        // String in that order.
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
        device: TerminalDevice? = null,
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
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Completes an earlier sale as a SaleCompletion action. The terminal reference is passed
        // through approval() before it is sent.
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
        // Takes the method from the result's payment method and uses its terminalReference, or ""
        // when that is absent. For a non-QRIS method, an empty reference ends up as trace number 0
        // further down.
        val (method, referenceNumber) = listOf(
            BRIPaymentMethod.fromPaymentMethod(result.paymentMethod),
            result.terminalReference.orEmpty()
        )
        return cancelPaymentIntent(
            method as BRIPaymentMethod,
            referenceNumber as String,
            isSimulation,
            callback
        )
    }

    fun cancelPaymentIntent(
        method: BRIPaymentMethod,
        traceNumber: String,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return cancelPaymentIntent(method, traceNumber, isSimulation) { data, error ->
            listener(data, error)
        }
    }


    fun cancelPaymentIntent(
        method: BRIPaymentMethod,
        traceNumber: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // QRIS is refunded by reference ID. Other methods are voided by trace number, the part
        // before "|" of a terminal reference, and a non-numeric trace becomes 0.
        val action = if (method == BRIPaymentMethod.QRIS) {
            BRIAction.RefundQris(traceNumber.referenceID(), method)
        } else {
            // For example, "000123|ABC" gives trace number 123.
            BRIAction.Void(traceNumber.split("|").first().toIntOrNull() ?: 0, method)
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
        // Uses the same derivation as cancelPaymentIntent. Here, an absent terminalReference
        // becomes "", and for a non-QRIS method that value reaches toInt and throws
        // NumberFormatException.
        val (method, referenceNumber) = listOf(
            BRIPaymentMethod.fromPaymentMethod(result.paymentMethod),
            result.terminalReference.orEmpty()
        )
        return printReceiptIntent(
            method as BRIPaymentMethod,
            referenceNumber as String,
            isSimulation,
            callback
        )
    }

    fun printReceiptIntent(
        method: BRIPaymentMethod,
        listener: ResultListener
    ): ActionJob {
        return printReceiptIntent(method) { data, error ->
            listener(data, error)
        }
    }

    fun printReceiptIntent(
        method: BRIPaymentMethod,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // With no trace number, a non-QRIS method reprints the last receipt, and QRIS runs a
        // status check with an empty reference number.
        return printReceiptIntent(method, null, isSimulation, callback)
    }

    fun printReceiptIntent(
        method: BRIPaymentMethod,
        traceNumber: String? = null,
        listener: ResultListener
    ): ActionJob {
        return printReceiptIntent(method, traceNumber) { data, error ->
            listener(data, error)
        }
    }

    fun printReceiptIntent(
        method: BRIPaymentMethod,
        traceNumber: String? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // A QRIS receipt is fetched as a status check by reference number. Other methods reprint
        // the last receipt when no trace is given. A given trace (the part before "|" of a terminal
        // reference) must be numeric, since toInt throws otherwise.
        val action: BRIAction = if (method == BRIPaymentMethod.QRIS) {
            BRIAction.CheckStatus(
                referenceNumber = traceNumber?.referenceNumber().orEmpty(),
                method = method,
            )
        } else {
            // For example, a trace of "45|XYZ" reprints receipt 45.
            if (traceNumber == null) BRIAction.ReprintLast(method)
            else BRIAction.ReprintAny(traceNumber.split("|").first().toInt(), method)
        }
        return runAction(action, device, isSimulation, callback)
    }

    fun settlementIntent(method: BRIPaymentMethod, listener: ResultListener): ActionJob {
        return settlementIntent(method) { data, error ->
            listener(data, error)
        }
    }

    fun settlementIntent(
        method: BRIPaymentMethod,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Runs a Settlement action for the given method on the instance's device.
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
        // As with paymentIntent, a Status.SUCCESS installment result replaces latestPayment before
        // the callback runs.
        return runAction(installment, device, isSimulation) { data, error ->
            if (data?.status?.equals(Status.SUCCESS) == true) {
                latestPayment = data
            }
            callback(data, error)
        }
    }

    fun doRefund(referenceID: String, listener: ResultListener): ActionJob {
        // This listener overload uses QRIS as the method.
        return doRefund(referenceID, BRIPaymentMethod.QRIS) { data, error ->
            listener(data, error)
        }
    }

    fun doRefund(
        referenceID: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return doRefund(referenceID, BRIPaymentMethod.QRIS, isSimulation, callback)
    }

    fun doRefund(referenceID: String, method: BRIPaymentMethod, listener: ResultListener): ActionJob {
        return doRefund(referenceID, method) { data, error ->
            listener(data, error)
        }
    }

    fun doRefund(
        referenceID: String,
        method: BRIPaymentMethod,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // The action is RefundQris for every method, and the given method is carried inside it.
        return runAction(BRIAction.RefundQris(referenceID, method), device, isSimulation, callback)
    }

    fun checkStatusQris(
        referenceNumber: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Looks up status by QRIS reference number, without an order ID.
        return checkStatus(
            null,
            referenceNumber,
            BRIPaymentMethod.QRIS,
            isSimulation,
            callback
        )
    }

    fun checkStatus(
        orderID: String,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Looks up status by order ID only, with no reference number or method.
        return checkStatus(orderID, null, null, isSimulation, callback)
    }

    private fun checkStatus(
        orderID: String? = null,
        referenceNumber: String?,
        method: BRIPaymentMethod?,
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
        method: BRIPaymentMethod?,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Every status lookup here passes whichever of order ID, reference number and method it
        // has into a single CheckStatus action.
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

    protected override fun onPay(command: Command, data: PayPayload): Action? {
        // A command without an order ID produces no action. Only the first listed payment method
        // is used, and "ID_" is added to it if it lacks that prefix, so "QRIS" and "ID_QRIS" are
        // compared with the ServicePaymentMethod values in the same way. No method, or one that
        // matches none of them, gives a plain Sale, and a missing amount becomes 0.
        val orderId = command.orderId ?: return null
        val paymentMethod = data.paymentMethods?.firstOrNull()?.takeIf { it.startsWith("ID_") }
            ?: data.paymentMethods?.firstOrNull()?.let { "ID_$it" }

        return when {
            paymentMethod == ServicePaymentMethod.ID_INSERT_CARD.value ->
                BRIAction.Sale(
                    orderID = orderId,
                    amount = data.requestAmount ?: 0,
                    method = BRIPaymentMethod.INSERT_CARD,
                )

            // Contactless gets its own action. Card insert, BRIZZI and QRIS are all Sales that
            // carry their method.
            paymentMethod == ServicePaymentMethod.ID_CONTACTLESS.value ->
                BRIAction.Contactless(
                    orderID = orderId,
                    amount = data.requestAmount ?: 0,
                )

            paymentMethod == ServicePaymentMethod.ID_BRIZZI.value ->
                BRIAction.Sale(
                    orderID = orderId,
                    amount = data.requestAmount ?: 0,
                    method = BRIPaymentMethod.BRIZZI
                )

            paymentMethod == ServicePaymentMethod.ID_QRIS.value ->
                BRIAction.Sale(
                    orderID = orderId,
                    amount = data.requestAmount ?: 0,
                    method = BRIPaymentMethod.QRIS
                )

            else ->
                BRIAction.Sale(orderID = orderId, amount = data.requestAmount ?: 0)
        }
    }

    protected override fun onVoid(command: Command, data: VoidPayload): Action? {
        val traceNumber = data.transactionId
        // A missing method, or one that toSaleMethod maps to null, becomes NONE and therefore
        // takes the Void branch. Only QRIS becomes a RefundQris by reference ID.
        val method = data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE

        // No transactionId gives null. For a void, the trace is the part before "|": "123|X" gives
        // 123, and a non-numeric part gives 0.
        return traceNumber?.let {
            when (method) {
                BRIPaymentMethod.QRIS -> BRIAction.RefundQris(
                    referenceID = traceNumber,
                    method = method
                )

                else -> {
                    val traceNoFirstItem = traceNumber.split("|").firstOrNull()
                    BRIAction.Void(
                        traceNumber = traceNoFirstItem?.toIntOrNull() ?: 0,
                        method = method
                    )
                }
            }
        }
    }

    protected override fun onSettlement(command: Command, data: SettlementPayload): Action? {
        // Settlement is returned in every case; a missing or unmapped method settles with NONE.
        val method = data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE
        return BRIAction.Settlement(method)
    }

    override fun terminalID(data: JsonElement?): String? {
        // Null when there is no data, no acq_tid key, or a JSON null value.
        return data?.jsonObject?.get("acq_tid")?.jsonPrimitive?.contentOrNull
    }

    /**
     * Ping device by port
     */
    override suspend fun ping(
        device: TerminalDevice,
    ): Boolean {
        // Probes the first port in BRI_PORTS with no payload. The device counts as reachable when
        // the result's error code is DECLINED_BY_READER, when a RetryCancellationException
        // escapes, or when a CancellationException occurs while the caller is still active. A
        // clean result, any other error code, or any other exception gives false.
        return try {
            val result = communicationService.connectWithMutex(
                device = device,
                port = BRI_PORTS.first().toInt(),
                payload = null
            )
            ErrorCode.DECLINED_BY_READER == result.error?.code
        } catch (ignored: RetryCancellationException) {
            // This branch is checked before the general CancellationException branch, so it
            // reports reachable without checking the caller's coroutine.
            true
        } catch (ignored: CancellationException) {
            // The probe's own cancelled session counts as reachable; a cancelled caller is not
            // kept running.
            currentCoroutineContext().ensureActive()
            true
        } catch (ignored: Exception) {
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        // Lists the terminal actions that can serve each server command type. REFUND maps to no
        // actions, and QRIS refunds are listed under VOID. Print receipt includes CHECK_STATUS,
        // which matches the QRIS receipt path being a status check.
        return when (commandType) {
            CommandType.PAY -> listOf(
                BRITerminalAction.SALE,
                BRITerminalAction.CONTACTLESS,
                BRITerminalAction.CARD_VERIFICATION,
                BRITerminalAction.INSTALLMENT,
            )

            CommandType.REFUND, CommandType.UNKNOWN -> emptyList()
            CommandType.VOID -> listOf(
                BRITerminalAction.VOID,
                BRITerminalAction.REFUND_QRIS,
            )

            CommandType.PRINT_RECEIPT -> listOf(
                BRITerminalAction.REPRINT_ANY,
                BRITerminalAction.REPRINT_LAST,
                BRITerminalAction.CHECK_STATUS,
            )

            CommandType.SETTLE -> listOf(
                BRITerminalAction.SETTLEMENT
            )

            null -> emptyList()
        }
    }

    /**
     * Order IDs are ULIDs: 26-character strings that sort by creation time.
     */
    override fun createOrderID(): String = ULID.nextULID().toString()

    /**
     * An action is returned in every case. QRIS becomes a status check by reference number, using
     * "" when there is no transactionId. For other methods, no transactionId reprints the last
     * receipt, and any other value reprints by the number before "|". Unlike printReceiptIntent, a
     * non-numeric trace here becomes 0 instead of throwing.
     */
    protected override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action {
        val method = data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE
        return when {
            method == BRIPaymentMethod.QRIS -> BRIAction.CheckStatus(
                referenceNumber = data.transactionId ?: "",
                method = method,
            )

            data.transactionId == null -> BRIAction.ReprintLast(method = method)
            else -> BRIAction.ReprintAny(
                traceNumber = data.transactionId
                    ?.split("|")
                    ?.firstOrNull()
                    ?.toIntOrNull() ?: 0,
                method = method,
            )
        }
    }
}
