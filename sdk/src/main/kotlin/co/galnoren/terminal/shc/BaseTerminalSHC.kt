/*
 * Drives a card and e-wallet payment terminal in MYR over a web socket, on top of the shared
 * TerminalOperation flow. Each public intent method turns its arguments into an SHCAction and
 * passes it to runAction. Several of these wrap the callback so that a successful result is stored
 * in latestPayment before the caller sees it. Terminal replies are decoded from JSON into
 * SHCTerminalResult and then mapped to TerminalResult, and error codes become failure results.
 * Remote pay, void and settlement commands become SHCAction values through the on* handlers, and
 * toServicePayload routes finished transactions back out as PAYMENT, VOID or CALLBACK payloads.
 */
package co.galnoren.terminal.shc

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.base.ResultListener
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalDevice as BaseTerminalDevice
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
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.shc.data.ProductCode
import co.galnoren.terminal.shc.data.SHCAction
import co.galnoren.terminal.shc.data.SHCTerminalResult
import co.galnoren.terminal.shc.data.SHCTransactionType
import co.galnoren.terminal.shc.data.TerminalDevice
import co.galnoren.terminal.shc.data.createOrderID
import co.galnoren.terminal.shc.emulated.FakeResponseGenerator
import co.galnoren.terminal.shc.service.SHCWebSocketService
import co.galnoren.terminal.shc.utils.approval
import co.galnoren.terminal.shc.utils.invoiceNo
import co.galnoren.terminal.shc.utils.referenceID
import co.galnoren.terminal.shc.utils.rrn
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Registers the provider as "SHC" with currency MYR, and its ports are SHC_PORTS; ping connects on
 * the first of these ports.
 */
@Suppress("PropertyName")
open class BaseTerminalSHC : TerminalOperation(TerminalProvider("SHC", "MYR", SHC_PORTS), true) {
    /**
     * Replies are published to resultFlow, and each failure is passed to appModule.retryRule to
     * decide whether to retry; the last lambda builds the HTTP client the service uses.
     */
    override val communicationService = SHCWebSocketService(resultFlow, { e -> appModule.retryRule(e) }, {
        appModule.apiClient {
            install(HttpTimeout) {
                // 2,000,000 ms is about 33 minutes of socket inactivity before the client gives
                // up.
                socketTimeoutMillis = 2000000
            }
            // setBody(JsonObject) sends the action as JSON through this converter.
            install(ContentNegotiation) {
                json(xenJson)
            }
        }
    })
    /**
     * Typed Nothing?, so it can only ever be null; this terminal has no Bluetooth transport.
     */
    override val bluetooth: Nothing? = null

    /**
     * Holds the transaction type codes as strings so they can be compared with Transactions.action
     * in toServicePayload; a match routes the record as PAYMENT.
     */
    private val paymentActions =
        listOf(
            SHCTransactionType.SALE.value.toString(),
            SHCTransactionType.E_WALLET_SALE.value.toString(),
            SHCTransactionType.SALE_COMPLETE.value.toString()
        )

    /**
     * Works like paymentActions, except that a match routes the record as VOID.
     */
    private val voidActions =
        listOf(
            SHCTransactionType.VOID.value.toString(),
            SHCTransactionType.E_WALLET_VOID.value.toString(),
            SHCTransactionType.VOID_SALE_COMPLETE.value.toString()
        )

    private val refundActions: List<String> = emptyList()

    /**
     * Open, so subclasses can supply their own generator for simulated responses.
     */
    open val fakeGenerator: BaseFakeResponseGenerator = FakeResponseGenerator

    /**
     * Only transactions whose status equals one of these exactly, case included, are forwarded by
     * toServicePayload when there is no payment request id.
     */
    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    /**
     * Written only by the paymentIntent, preAuthorizeIntent and doInstallment callbacks when the
     * status is SUCCESS, and never cleared in this class.
     */
    var latestPayment: TerminalResult? = null
        private set

    /**
     * No refresh request exists for this terminal, so every refresh yields null.
     */
    override suspend fun onRefresh(payload: Action, device: BaseTerminalDevice?, paymentRequestId: String?, isSimulation: Boolean?): Nothing? {
        return null
    }

    /**
     * Uses the instance device when none is passed; if both are null, nothing is sent and null is
     * returned. The request uses a fresh ActionJob with no order or payment request id.
     */
    override suspend fun cancelSession(payload: Action, device: BaseTerminalDevice?, isSimulation: Boolean?): Result<TerminalResult>? {
        XLogger.debug("Cancel:$device")
        val activeDevice = device ?: this.device
        return activeDevice?.let { targetDevice ->
            doAction(ActionJob(), SHCAction.CancelSession(), targetDevice, null, null, isSimulation ?: this.isSimulation)
        }
    }

    /**
     * Wires cancellation to cancelSession, so cancelling a running action sends CancelSession to
     * the same device with the same simulation flag.
     */
    override fun <T : Action> runAction(request: T, terminalDevice: BaseTerminalDevice?, isSimulation: Boolean?, callback: (TerminalResult?, ErrorData?) -> Unit): ActionJob {
        return runAction(request, terminalDevice, isSimulation, onCancel = { cancelSession(request, terminalDevice, isSimulation) }, callback)
    }

    override suspend fun doAction(actionJob: ActionJob, payload: Action, device: BaseTerminalDevice, orderId: String?, paymentRequestId: String?, isSimulation: Boolean, isSynchronize: Boolean): Result<TerminalResult> {
        return super.doAction(actionJob, payload, device, orderId, paymentRequestId, isSimulation, isSynchronize)
    }

    /**
     * Decodes and maps without checking for an error code, unlike toResult.
     */
    override fun transformJsonToResult(json: JsonElement) = xenJson.decodeFromJsonElement(SHCTerminalResult.serializer(), json).toTerminalResult()

    /**
     * Works on a copy of the action data and changes only TransactionAmount, and only when that
     * key is present.
     */
    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        val sendData = payload.data.toMutableMap()

        if (sendData.containsKey("TransactionAmount")) {
            // Keeps exactly two decimal digits, padding or truncating as needed
            val transactionAmounts = payload.transactionAmount.toString().split(".")
            // Worked examples: an amount printing as 12.5 splits into "12" and "5", is padded to
            // "50" and gives "12.50"; 12.345 gives "12.34", so digits are truncated, not rounded;
            // 12.0 gives "12.00".
            val (before, after) = transactionAmounts.first() to transactionAmounts.last()
                .padEnd(2, '0').substring(0, 2)
            val amount = "$before.$after"
            sendData["TransactionAmount"] = JsonPrimitive(amount)
        }

        return sendData
    }

    /**
     * Null JSON gives null. When toErrorCode yields a code, its toResult builds a failure from
     * responseDescription; otherwise the decoded value becomes Success. Either way, the payload is
     * then mapped to TerminalResult.
     */
    override fun toResult(terminalDevice: BaseTerminalDevice, json: JsonElement?): Result<TerminalResult>? {
        return json?.let {
            xenJson.decodeFromJsonElement(SHCTerminalResult.serializer(), it)
                .run {
                    (
                        toErrorCode()?.toResult(responseDescription, this)
                            ?: (
                                Result.Success(this)
                                )
                        ).map { result ->
                        result?.toTerminalResult()
                    }
                }
        }
    }

    /**
     * Decodes without the error-code check, so a failed reply still becomes a plain
     * TerminalResult.
     */
    override fun toTerminalResult(terminalDevice: BaseTerminalDevice?, json: JsonElement?): TerminalResult? {
        return json?.let {
            xenJson.decodeFromJsonElement(SHCTerminalResult.serializer(), it)
                .toTerminalResult()
        }
    }

    /**
     * The first ProductCode, in entry order, whose non-null value occurs in the text, ignoring
     * case, wins. Entries with a null value are skipped. No match, or a null mapping, falls back
     * to CARD.
     */
    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        return ProductCode.entries.firstOrNull { productCode ->
            productCode.value?.let { value.contains(it, true) } ?: false
        }?.toPaymentMethod() ?: GenericPaymentMethod.CARD
    }

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        // Reading this as jsonObject throws if the request is not a JSON object. A missing
        // TransactionType leaves type null, and JsonPrimitive(null) is JsonNull.
        val type = request.jsonObject["TransactionType"]?.jsonPrimitive?.contentOrNull

        val responses = json.toMutableMap()
        // A TransactionType already present in the terminal response is kept, and the request's
        // value only fills the gap.
        if ("TransactionType" !in responses) {
            responses["TransactionType"] = JsonPrimitive(type)
        }

        val response = JsonObject(responses)

        val paymentRequestID = transactions.paymentRequestId
        // A payment request id takes precedence over status and action, so such records go out as
        // CALLBACK even when the transaction did not succeed.
        return if (paymentRequestID != null) {
            "CALLBACK" to syncCallback(paymentRequestID, response)
        } else if (successStatuses.any { status -> status == transactions.status }) {
            // Action lists are checked in order (payment, refund, void), and an unlisted action
            // yields null to null.
            if (paymentActions.contains(transactions.action)) {
                "PAYMENT" to response
            } else if (refundActions.contains(transactions.action)) {
                "VOID" to response
            } else if (voidActions.contains(transactions.action)) {
                "VOID" to response
            } else {
                null to null
            }
        } else {
            null to null
        }
    }

    /**
     * Copies the response and sets payment_request_id, overwriting any existing key, unless the id
     * starts with "ComID_", in which case the response is returned unchanged.
     */
    private fun syncCallback(
        paymentRequestID: String,
        response: JsonElement
    ): JsonElement {
        val map = response.jsonObject.toMutableMap()
        if (!paymentRequestID.startsWith(
                "ComID_"
            )
        ) {
            map["payment_request_id"] = JsonPrimitive(paymentRequestID)
        }
        return JsonObject(map)
    }

    /**
     * Sets the device used by the intent methods that take no device argument, such as
     * preAuthorizeIntent, cancelPaymentIntent and settlementIntent.
     */
    fun setTerminalDevice(device: BaseTerminalDevice) {
        this.device = device
    }

    /**
     * A missing or non-integer value becomes 0, so 0 cannot be told apart from absent.
     */
    fun transformValue(json: JsonPrimitive?): Int = json?.intOrNull ?: 0

    /**
     * Same rule for text: null, "" or "abc" all give 0, while "42" gives 42.
     */
    fun transformValue(json: String?): Int = json?.toIntOrNull() ?: 0

    /**
     * Adapts a ResultListener to the callback overload, so both paths share the latestPayment
     * update.
     */
    open fun paymentIntent(
        payment: SHCAction.Payment,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return paymentIntent(
            payment,
            device,
            isSimulation
        ) { data, error -> listener.invoke(data, error) }
    }

    /**
     * A null device is passed on to runAction as is. latestPayment is updated before the callback
     * runs, so the callback already sees the new value.
     */
    open fun paymentIntent(
        payment: SHCAction.Payment,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(
            payment,
            device,
            isSimulation
        ) { data, error ->
            if (data?.status == Status.SUCCESS) {
                latestPayment = data
            }

            callback(data, error)
        }
    }

    fun preAuthorizeIntent(
        payment: SHCAction.Payment,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return preAuthorizeIntent(
            payment,
            isSimulation
        ) { data, error -> listener.invoke(data, error) }
    }

    /**
     * The payment is converted with PreAuthorization.fromPayment and sent to the instance device;
     * success also replaces latestPayment.
     */
    fun preAuthorizeIntent(
        payment: SHCAction.Payment,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        return runAction(
            SHCAction.PreAuthorization.fromPayment(payment),
            device,
            isSimulation
        ) { data, error ->
            if (data?.status == Status.SUCCESS) {
                latestPayment = data
            }

            callback(data, error)
        }
    }

    fun collectPaymentMethod(
        result: TerminalResult,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return collectPaymentMethod(
            result,
            device,
            isSimulation
        ) { data, error -> listener.invoke(data, error) }
    }

    fun collectPaymentMethod(
        result: TerminalResult,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Missing fields fall back to an empty order id, 0.0 amount and an empty reference.
        return collectPaymentMethod(
            result.orderId ?: "",
            result.amount ?: 0.0,
            result.terminalReference ?: "",
            device,
            isSimulation,
            callback
        )
    }

    fun collectPaymentMethod(
        orderID: String,
        amount: Double,
        terminalReference: String,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return collectPaymentMethod(
            orderID,
            amount,
            terminalReference,
            device,
            isSimulation
        ) { data, error -> listener.invoke(data, error) }
    }

    fun collectPaymentMethod(
        orderID: String,
        amount: Double,
        terminalReference: String,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // The reference is a "|"-separated list, and the invoiceNo, rrn and approval helpers pick
        // its fields; "" splits into a single empty element.
        val transactions = terminalReference.split("|")
        return collectPaymentMethod(
            orderID,
            amount,
            transactions.invoiceNo(),
            transactions.rrn(),
            transactions.approval(),
            device,
            isSimulation,
            callback
        )
    }

    fun collectPaymentMethod(
        orderID: String,
        amount: Double,
        invoiceNo: String,
        rrn: String,
        approvalCode: String,
        device: BaseTerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Completes an earlier sale on the given device; unlike paymentIntent, it does not update
        // latestPayment.
        return runAction(SHCAction.SaleCompletion(orderID, amount, invoiceNo, rrn, approvalCode), device, isSimulation, callback)
    }

    open fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return cancelPaymentIntent(
            result,
            isSimulation
        ) { data, error -> listener.invoke(data, error) }
    }

    open fun cancelPaymentIntent(
        result: TerminalResult,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // The product code comes from the result, and a missing terminalReference becomes "".
        return cancelPaymentIntent(
            result.terminalReference ?: "",
            ProductCode.fromTerminalResult(result),
            isSimulation,
            callback
        )
    }

    open fun cancelPaymentIntent(
        terminalReference: String,
        productCode: ProductCode,
        isSimulation: Boolean? = null,
        listener: ResultListener
    ): ActionJob {
        return cancelPaymentIntent(
            terminalReference,
            productCode,
            isSimulation
        ) { data, error -> listener.invoke(data, error) }
    }

    open fun cancelPaymentIntent(
        terminalReference: String,
        productCode: ProductCode,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        val transactions = terminalReference.split("|")
        // E-wallet voids are traced by the reference ID, and every other void by the invoice
        // number, both taken from the same "|"-split reference.
        val transactionType = productCode.toTransactionVoidType()
        val traceNumber = if (transactionType == SHCTransactionType.E_WALLET_VOID) transactions.referenceID() else transactions.invoiceNo()

        return runAction(SHCAction.Void(traceNumber, transactionType), device, isSimulation, callback)
    }

    open fun settlementIntent(listener: ResultListener): ActionJob {
        // Passes null for isSimulation, leaving the choice to runAction.
        return settlementIntent(null) { data, error -> listener.invoke(data, error) }
    }

    open fun settlementIntent(isSimulation: Boolean? = null, callback: (TerminalResult?, ErrorData?) -> Unit): ActionJob {
        // Always sends the card Settlement action; e-wallet settlement is only chosen by
        // onSettlement.
        return runAction(SHCAction.Settlement(), device, isSimulation, callback)
    }

    open fun doInstallment(installment: SHCAction.Installment, listener: ResultListener): ActionJob {
        return doInstallment(installment, null) { data, error -> listener.invoke(data, error) }
    }

    /**
     * Like paymentIntent, a SUCCESS result replaces latestPayment before the callback runs.
     */
    open fun doInstallment(installment: SHCAction.Installment, isSimulation: Boolean? = null, callback: (TerminalResult?, ErrorData?) -> Unit): ActionJob {
        return runAction(installment, device, isSimulation) { data, error ->
            if (data?.status == Status.SUCCESS) {
                latestPayment = data
            }

            callback(data, error)
        }
    }

    /**
     * Without a transactionId, no action is built. The trace number is always the invoice number
     * from the "|"-split id. A payment method that matches no SHCTransactionType value by
     * equality, or is absent, falls back to plain VOID.
     */
    override fun onVoid(command: Command, data: VoidPayload): SHCAction? {
        return data.transactionId?.let {
            val traceNumber = it.split("|").invoiceNo()
            val transactionType = data.paymentMethod?.let { pm ->
                SHCTransactionType.entries.firstOrNull { type ->
                    type.value == pm
                }
            }

            SHCAction.Void(traceNumber, transactionType?.toVoidType() ?: SHCTransactionType.VOID)
        }
    }

    /**
     * Only the first listed payment method is used, matched by ProductCode name contained in it
     * while ignoring case (toPaymentMethod matches by value instead). No match leaves productType
     * null, and a missing amount becomes 0.0.
     */
    override fun onPay(command: Command, data: PayPayload): SHCAction? {
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        val orderId = command.orderId ?: createOrderID()
        val productType = data.paymentMethods?.firstOrNull()?.let { type ->
            ProductCode.entries.firstOrNull { productCode ->
                type.contains(productCode.name, true)
            }
        }

        XLogger.debug("Product Type: $productType")

        return SHCAction.Sale(orderId, data.requestAmount ?: 0.0, productType)
    }

    /**
     * Receipt printing is not mapped to any terminal action.
     */
    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? {
        return null
    }

    /**
     * Card is the default: a missing method, one toEnum cannot map, or CARD all give Settlement,
     * and any other product code gives SettlementEWallet.
     */
    override fun onSettlement(command: Command, data: SettlementPayload): Action? {
        val productCode = data.paymentMethod?.let { ProductCode.toEnum(it) }
        return if (productCode == null || productCode == ProductCode.CARD) {
            SHCAction.Settlement()
        } else {
            SHCAction.SettlementEWallet()
        }
    }

    /**
     * Arrays and null give null; for an object, the terminal id is the TransactionTID field as
     * text, or null when that field is missing.
     */
    override fun terminalID(data: JsonElement?): String? {
        return if (data == null || data is JsonArray) null else data.jsonObject["TransactionTID"]?.jsonPrimitive?.contentOrNull
    }

    override suspend fun ping(device: BaseTerminalDevice): Boolean {
        // A timed-out attempt is unreachable; one cancelled while the caller goes on is reachable
        return try {
            // Tries a connection on the first SHC port and waits at most 30 seconds.
            val result = withTimeout(30000) {
                communicationService.connectWithMutex(device, SHC_PORTS.first(), null)
            }
            // The device counts as reachable only when the connection returned data.
            result.data != null
        } catch (e: TimeoutCancellationException) {
            // This handler must precede the generic CancellationException one, because
            // TimeoutCancellationException extends it.
            false
        } catch (e: RetryCancellationException) {
            true
        } catch (e: CancellationException) {
            // Rethrows if the caller's own coroutine was cancelled, so only a cancellation from
            // inside the connection is reported as reachable.
            currentCoroutineContext().ensureActive()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Fully qualified so that it calls the package-level function rather than recursing into this
     * member.
     */
    override fun createOrderID(): String = co.galnoren.terminal.shc.data.createOrderID()

    /**
     * Each command type maps to a single transaction type, and every other or null command type
     * maps to none.
     */
    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return when (commandType) {
            CommandType.PAY -> listOf(
                SHCTransactionType.SALE
            )

            CommandType.VOID -> listOf(
                SHCTransactionType.VOID
            )

            else -> emptyList()
        }
    }
}
