package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.bri.data.BRIPayload
import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.BriStatus
import co.galnoren.terminal.bri.data.BriTerminalResult
import co.galnoren.terminal.bri.data.ResponsePaymentMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod
import co.galnoren.terminal.bri.data.formatDateTime
import co.galnoren.terminal.bri.data.toError
import co.galnoren.terminal.bri.data.toOffset
import co.galnoren.terminal.bri.di.getBriBluetoothService
import co.galnoren.terminal.bri.service.BriEDCWebSocketService
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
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
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.toJsonPrimitive
import co.galnoren.terminal.core.util.xenJson

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ulid.ULID

open class BaseTerminalBRI : TerminalOperation(TerminalProvider("BRI", "IDR", BRI_PORTS), true) {
    override val communicationService = BriEDCWebSocketService(
        resultFlow = resultFlow,
        retryRule = { appModule.retryRule(it) },
        websocketClient = { appModule.wssClient() }
    )

    internal val paymentActions = listOf(
        BRITerminalAction.SALE.value,
        BRITerminalAction.CONTACTLESS.value,
        BRITerminalAction.INSTALLMENT.value
    )

    internal val voidActions = listOf(
        BRITerminalAction.VOID.value,
    )

    internal val refundActions = listOf(
        BRITerminalAction.REFUND_QRIS.value,
    )

    protected override val bluetooth: BluetoothService = getBriBluetoothService(resultFlow = resultFlow)
    private val successStatuses = listOf(BriStatus.SUCCESS, BriStatus.REFUND, BriStatus.PAID).map { it.value }

    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = checkStatus(payload, device, paymentRequestId, isSimulation)

    open suspend fun checkStatus(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? {
        // Without an order ID there is nothing to query, so null is returned, not an error.
        val id = payload.transactionOrderID ?: return null

        val actions = listOf(
            BRITerminalAction.CONTACTLESS,
            BRITerminalAction.CARD_VERIFICATION,
            BRITerminalAction.SALE,
            BRITerminalAction.SALE_COMPLETION
        )
        // Only these actions can be status-checked. INSTALLMENT counts as a payment in doAction
        // but is not listed here, so it gets DATA_NOT_FOUND.
        if (payload.terminalAction !in actions) return ErrorCode.DATA_NOT_FOUND.toResult()

        // An explicit device wins over the stored one. With neither, the result is null.
        val db = device ?: this.device ?: return null

        val paymentAction = BRIAction.CheckStatus(id)
        val result = doAction(
            ActionJob(),
            paymentAction,
            db,
            id,
            paymentRequestId,
            isSimulation ?: isSimulation(),
        )
        // Every status check returns at least one second after the terminal answers.
        delay(1000)
        XLogger.debug("[onRefresh] ${result.data} ${result.data?.orderID} ${result.error}")

        return result
    }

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
        // paymentActions holds the `.value` strings, so this match only works while the action's
        // toString equals its value.
        val isPayment = action in paymentActions
        XLogger.debug("[isPayment] $action : $isPayment")
        val requestTransactionID = payload.transactionOrderID
        val resultTransactionID = data.data?.orderID
        XLogger.debug("[Order ID] $requestTransactionID = $resultTransactionID")
        // If a payment response carries a different order ID than the request, the answer is
        // treated as stale and the terminal is asked for the status instead. If that check yields
        // nothing, the result is DATA_NOT_FOUND.
        if (isPayment && requestTransactionID != resultTransactionID) {
            return checkStatus(payload, device, paymentRequestId, isSimulation) ?: ErrorCode.DATA_NOT_FOUND.toResult()
        }
        return data
    }

    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        val result = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), json)
        return result.toTerminalResult()
    }

    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        // pos_address is left out when the device IP is unknown. time_stamp uses the device's
        // local time.
        val baseData = listOfNotNull(
            deviceIPAddress?.toJsonPrimitive("pos_address"),
            "time_stamp" to JsonPrimitive(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).formatDateTime()),
        ).toMap()

        // Keys in payload.data override the base keys when they collide.
        val requestPayload = baseData.plus(payload.data)
        return requestPayload
    }

    override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?): Result<TerminalResult>? {
        if (json == null) return null

        val result = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), json)
        val error = result.toError()

        // An error result still carries the decoded data, so callers can read both.
        return (if (error != null) Result.Error(result, error)
        else Result.Success(result)).map { it?.toTerminalResult() }
    }

    override fun toTerminalResult(terminalDevice: TerminalDevice?, json: JsonElement?): TerminalResult? {
        if (json == null) return null

        val result = xenJson.decodeFromJsonElement(BriTerminalResult.serializer(), json)

        return result.toTerminalResult()
    }

    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        // The first entry whose value appears anywhere in the string wins, ignoring case, so entry
        // order matters. Any match other than QRIS or BRIZZI is CARD.
        return when (ResponsePaymentMethod.entries.firstOrNull { value.contains(it.value, ignoreCase = true) }) {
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
        val response = xenJson.decodeFromJsonElement<BriTerminalResult>(json)
        XLogger.debug("action: ${response.action} status: ${response.status}")
        // A CHECK_TRX response must be successful before anything is synced, even when a
        // paymentRequestId is present.
        if (response.action == BRITerminalAction.CHECK_TRX) {
            if (transactions.status.lowercase() !in successStatuses) return null to null
        }

        // With a paymentRequestId, any other status is sent as a callback, including failures.
        if (transactions.paymentRequestId != null) {
            return "CALLBACK" to syncCallback(transactions, json)
        }

        // The status is lowercased before the lookup, so a BriStatus value with upper-case letters
        // would never count as success.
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
                // A void is reported unless both approval and referenceID are "N/A". One real
                // value is enough.
                val isValidVoid = !listOf(response.approval, response.referenceID).all { it == "N/A" }
                if (isValidVoid) "VOID" to syncCallback(transactions, json) else null to null
            }

            else -> null to null
        }
    }

    private fun syncPaymentData(
        transactions: Transactions,
        method: ResponsePaymentMethod,
        response: BriTerminalResult,
        amount: Double,
    ): JsonElement {
        val isQris = method == ResponsePaymentMethod.QRIS
        val payload = BRIPayload(
            tid = response.acqTid ?: transactions.tid,
            transactionDate = response.toApiTransactionDate(),
            pan = response.pan.orEmpty(),
            cardHolderName = response.cardName.takeIf { !isQris },
            applicationLabel = response.message.orEmpty(),
            amount = amount,
            referenceNumber = response.approval.takeIf { !isQris }.orEmpty(),
            batchNumber = response.batchNumber.takeIf { !isQris }.orEmpty(),
            stanNumber = response.traceNumber.takeIf { !isQris }.orEmpty(),
            qrCodeData = response.referenceID.takeIf { isQris }.orEmpty(),
            transactionAmount = amount,
            terminalCategoryCode = response.cardCategory.takeIf { !isQris },
            cardType = response.referenceNumber.orEmpty(),
            paymentMethod = method,
            isCredit = response.isCredit == "true",
            isOffUS = response.isOffUs == "true",
            trxId = response.transactionID.orEmpty(),
        )
        return xenJson.encodeToJsonElement(BRIPayload.serializer(), payload)
    }

    private fun syncCallback(transactions: Transactions, response: JsonElement): JsonElement {
        // if trx_id is missing or N/A, then
        // overrides it with orderID from client request
        val jsonObject = response.jsonObject
        var data = response
        // `jsonObject` throws if the response is not a JSON object.
        if (!jsonObject.containsKey("trx_id") || jsonObject["trx_id"]?.jsonPrimitive?.contentOrNull == "N/A") {
            data = updateJsonObjectValue(response.jsonObject, "trx_id", JsonPrimitive(transactions.orderId))
        }
        return data
    }

    /**
     * Returns a new object and leaves the input unchanged. Because the key is put last, an
     * existing value under it is replaced.
     */
    fun updateJsonObjectValue(jsonObject: JsonObject, key: String, newValue: JsonElement): JsonObject {
        return buildJsonObject {
            jsonObject.forEach { (k, v) ->
                put(k, v)
            }
            put(key, newValue)
        }
    }

    private fun BriTerminalResult.toApiTransactionDate(): String {
        // A value such as "<date> 10:15:00" becomes "<date>T10:15:00" plus the system offset. A
        // missing date gives an empty string.
        return transactionDate?.replace(" ", "T")
            ?.let { "$it${TimeZone.currentSystemDefault().toOffset()}" } ?: ""
    }

    /**
     * Any payment method other than QR, including null, gets the card timeout.
     */
    override fun getTimeoutType(action: Action): TimeoutType? {
        val action = action.paymentMethod
        XLogger.debug("[action] $action")
        return when (action) {
            GenericPaymentMethod.QR.toString() -> TimeoutType.QR
            else -> TimeoutType.CARD
        }
    }

    protected override fun onPay(command: Command, data: PayPayload): Action? {
        val orderId = command.orderId ?: return null
        // Only the first method is used, and an "ID_" prefix is added when missing, e.g. "QRIS"
        // becomes "ID_QRIS". A null or unmatched method falls through to a plain Sale, and a
        // missing amount becomes 0.
        val paymentMethod = data.paymentMethods?.firstOrNull()?.takeIf { it.startsWith("ID_") }
            ?: data.paymentMethods?.firstOrNull()?.let { "ID_$it" }

        return when {
            paymentMethod == ServicePaymentMethod.ID_INSERT_CARD.value ->
                BRIAction.Sale(
                    orderId = orderId,
                    amount = data.requestAmount ?: 0,
                    method = BRIPaymentMethod.INSERT_CARD,
                )

            paymentMethod == ServicePaymentMethod.ID_CONTACTLESS.value ->
                BRIAction.Contactless(
                    orderId = orderId,
                    amount = data.requestAmount ?: 0,
                )

            paymentMethod == ServicePaymentMethod.ID_BRIZZI.value ->
                BRIAction.Sale(
                    orderId = orderId,
                    amount = data.requestAmount ?: 0,
                    method = BRIPaymentMethod.BRIZZI
                )

            paymentMethod == ServicePaymentMethod.ID_QRIS.value ->
                BRIAction.Sale(
                    orderId = orderId,
                    amount = data.requestAmount ?: 0,
                    method = BRIPaymentMethod.QRIS
                )

            else ->
                BRIAction.Sale(orderId = orderId, amount = data.requestAmount ?: 0)
        }
    }

    protected override fun onVoid(command: Command, data: VoidPayload): Action? {
        val traceNumber = data.transactionId
        val method = data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE

        // Without a transactionId no void action is built.
        return traceNumber?.let {
            when (method) {
                // A QRIS refund keeps the full transactionId, with no splitting.
                BRIPaymentMethod.QRIS -> BRIAction.RefundQris(
                    traceNumber = traceNumber,
                    method = method
                )

                else -> {
                    // Only the part before the first "|" is the trace number, e.g. "123|x" gives
                    // 123. A non-numeric part gives 0.
                    val traceNoFirstItem = traceNumber.split("|").firstOrNull()
                    BRIAction.Void(
                        traceNo = traceNoFirstItem?.toIntOrNull() ?: 0,
                        method = method
                    )
                }
            }
        }
    }

    protected override fun onSettlement(command: Command, data: SettlementPayload): Action? {
        val method = data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE
        return BRIAction.Settlement(method)
    }

    override fun terminalID(data: JsonElement?): String? {
        return data?.jsonObject?.get("acq_tid")?.jsonPrimitive?.contentOrNull
    }

    /**
     * Ping device by port
     */
    override suspend fun ping(
        device: TerminalDevice,
    ): Boolean {
        // A failing port parse or connection error is caught below and reported as unreachable.
        return try {
            val result = communicationService.connectWithMutex(
                device = device,
                port = BRI_PORTS.first().toInt(),
                token = null
            )
            // The terminal counts as reachable only when the connection attempt is declined by the
            // reader. Any other result means unreachable.
            ErrorCode.DECLINED_BY_READER == result.error?.code
        } catch (ignored: RetryCancellationException) {
            true
        } catch (ignored: CancellationException) {
            true
        } catch (ignored: Exception) {
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return when (commandType) {
            CommandType.PAY -> listOf(
                BRITerminalAction.SALE,
                BRITerminalAction.CONTACTLESS,
                BRITerminalAction.CARD_VERIFICATION,
                BRITerminalAction.INSTALLMENT,
            )

            // REFUND and UNKNOWN have no matching terminal actions. QRIS refunds are handled under
            // VOID.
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
     * ULIDs are 26 characters and sort by creation time.
     */
    override fun createOrderID(): String = ULID.nextULID().toString()

    protected override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action {
        val method = data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE
        return when {
            // A QRIS receipt is fetched with a status check on the whole ID, or an empty ID when
            // none is given.
            method == BRIPaymentMethod.QRIS -> BRIAction.CheckStatus(
                transactionId = data.transactionId ?: "",
                method = method,
            )

            // Without a transactionId the last receipt is reprinted. Otherwise the trace number
            // before the first "|" is used, and 0 when it is not numeric.
            data.transactionId == null -> BRIAction.ReprintLast(method = method)
            else -> BRIAction.ReprintAny(
                traceNo = data.transactionId
                    ?.split("|")
                    ?.firstOrNull()
                    ?.toIntOrNull() ?: 0,
                method = method,
            )
        }
    }
}
