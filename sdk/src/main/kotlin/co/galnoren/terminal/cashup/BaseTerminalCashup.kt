/*
 * Adapts a terminal provider labelled CASHUP to the shared TerminalOperation contract: incoming
 * commands become CashupAction payloads, and device JSON is decoded into CashupTerminalResult and
 * turned into terminal results. Card and QRIS payments are supported, and voids only for non-QRIS
 * methods; settlement and receipt printing answer UnsupportedAction, and refresh answers null. The
 * printReceipt flag is shared state that onPay reads each time it builds a payment, so
 * setPrintReceiptEnabled must run before the payment it should affect. toServicePayload picks a
 * sync route from the request id, the status and the action, and then normalises the JSON through
 * syncCallback.
 */
package co.galnoren.terminal.cashup

import co.galnoren.terminal.cashup.data.CashupAction
import co.galnoren.terminal.cashup.data.CashupPaymentMethod
import co.galnoren.terminal.cashup.data.CashupTerminalAction
import co.galnoren.terminal.cashup.data.CashupTerminalResult
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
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
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.service.UnsupportedCommunicationService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ulid.ULID

/**
 * Registers under provider name CASHUP with currency IDR; the class is open so that subclasses can
 * override the hooks below.
 */
open class BaseTerminalCashup :
    TerminalOperation(
        TerminalProvider(
            "CASHUP",
            "IDR",
            CASH_UP_PORTS,
        ),
        false,
    ) {
    override val needVerify = true
    /**
     * Each Payment action takes this value when it is built, so changing it later does not alter
     * actions already created.
     */
    internal var printReceipt = false

    override val bluetooth: Nothing? = null
    override val communicationService: TerminalCommunicationService = UnsupportedCommunicationService()

    /**
     * These lists are compared with transactions.action in toServicePayload; refundActions is
     * empty, so its branch can never match.
     */
    private val paymentActions = listOf(CashupTerminalAction.CARD.value, CashupTerminalAction.QRIS.value)
    private val voidActions = listOf(CashupTerminalAction.VOID.value)
    private val refundActions = emptyList<String>()
    /**
     * The status must equal one of these exactly, case included, before a transaction without a
     * payment request id is synced.
     */
    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    internal fun setPrintReceiptEnabled(enabled: Boolean) {
        XLogger.debug("[Print Receipt] enabled: $enabled")
        printReceipt = enabled
    }

    override fun onPay(
        command: Command,
        data: PayPayload,
    ): CashupAction? {
        val orderID = command.orderId
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        // Only the first listed method is used; a null or empty list gives null, which then falls
        // through to CARD below.
        val paymentMethod = data.paymentMethods?.firstOrNull()?.let(CashupPaymentMethod::toEnum)

        // A missing amount becomes 0 rather than failing.
        val amount = data.requestAmount?.toInt() ?: 0
        XLogger.debug("Payment amount: $amount")
        val action =
            CashupAction.Payment(
                orderId = orderID,
                amount = amount,
                paymentMethod = if (paymentMethod == CashupPaymentMethod.QRIS) CashupTerminalAction.QRIS else CashupTerminalAction.CARD,
                paymentRequestId = command.paymentRequestId,
                printReceipt = printReceipt,
            )
        XLogger.debug("Payment Action: ${action.data}")
        return action
    }

    override fun onVoid(
        command: Command,
        data: VoidPayload,
    ): Action? {
        val paymentMethod = data.paymentMethod?.let(CashupPaymentMethod::toEnum)
        XLogger.debug("[onVoid] paymentMethod: $paymentMethod")
        // QRIS voids are refused. For other methods, a transactionId of "123|456" gives
        // Void("123"), a value with no "|" is used whole, and a null transactionId returns null
        // instead of an action.
        if (paymentMethod == CashupPaymentMethod.QRIS) {
            return UnsupportedAction()
        }
        // the trace number is the part before the first "|"
        return data.transactionId?.split("|")?.let { transactionIDs ->
            transactionIDs.first().let { CashupAction.Void(it) }
        }
    }

    override fun onSettlement(
        command: Command,
        data: SettlementPayload,
    ): Action? {
        return UnsupportedAction()
    }

    override fun onPrintReceipt(
        command: Command,
        data: PrintReceiptPayload,
    ): Action? {
        return UnsupportedAction()
    }

    override fun createOrderID(): String {
        // ULIDs begin with a timestamp, so order IDs created later sort after earlier ones.
        return ULID.nextULID().toString()
    }

    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?,
    ): Result<TerminalResult>? {
        return null
    }

    override fun terminalID(data: JsonElement?): String? {
        // Missing keys and JSON null give null, but a non-object element makes jsonObject throw.
        return data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull
    }

    override suspend fun ping(device: TerminalDevice): Boolean? {
        // The explicit cast is needed because an open property cannot be smart-cast; with the
        // default service this always delegates, and a subclass with another service gets false.
        return if (communicationService is UnsupportedCommunicationService) {
            (communicationService as UnsupportedCommunicationService).ping(device)
        } else {
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return when (commandType) {
            // PAY maps only to CARD here, even though payments may also run as QRIS.
            CommandType.PAY -> listOf(CashupTerminalAction.CARD)
            CommandType.VOID -> listOf(CashupTerminalAction.VOID)
            else -> emptyList()
        }
    }

    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        // Uses the current device rather than a caller-supplied one.
        return xenJson.decodeFromJsonElement<CashupTerminalResult>(json).toTerminalResult(device)
    }

    override fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?,
    ): Result<TerminalResult>? {
        // A null json gives null. Otherwise a non-null error code from the decoded data becomes an
        // error Result carrying its message, else Success, and map then converts the payload using
        // the supplied device.
        return json?.let { jsonData ->
            val data = xenJson.decodeFromJsonElement<CashupTerminalResult>(jsonData)
            data.toErrorCode()?.toResult(data.message, data)
                ?: Result.Success(data)
        }?.map { it?.toTerminalResult(terminalDevice) }
    }

    override fun toTerminalResult(
        terminalDevice: TerminalDevice?,
        json: JsonElement?,
    ): TerminalResult? {
        return json?.let { xenJson.decodeFromJsonElement<CashupTerminalResult>(it) }?.toTerminalResult(terminalDevice)
    }

    /**
     * The action's data map is sent unchanged as the request body.
     */
    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> = payload.data

    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        // The match is a case-insensitive substring test, and the first entry in declaration order
        // whose value occurs in the input wins.
        return CashupTerminalAction.entries.find { value.contains(it.value, true) }?.toPaymentMethod()
    }

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions,
    ): Pair<String?, JsonElement?> {
        val data = xenJson.decodeFromJsonElement<CashupTerminalResult>(json)
        return when {
            // A present paymentRequestId takes precedence and routes to CALLBACK whatever the
            // status or action.
            transactions.paymentRequestId != null -> {
                "CALLBACK" to syncCallback(json, transactions.paymentRequestId)
            }

            successStatuses.any { it == transactions.status } -> {
                when {
                    paymentActions.contains(transactions.action) -> {
                        "PAYMENT" to syncCallback(json, null)
                    }

                    refundActions.contains(transactions.action) -> {
                        "VOID" to syncCallback(json, null)
                    }

                    voidActions.contains(transactions.action) -> {
                        "VOID" to syncCallback(json, null)
                    }

                    else -> null to null
                }
            }

            else -> null to null
        }
    }

    private fun syncCallback(
        response: JsonElement,
        paymentRequestID: String?,
    ): JsonElement {
        // Adds payment_request_id only when one is given, and always rewrites response_code as a
        // string primitive, so a numeric 0 becomes "0" and a missing code becomes JSON null.
        val newObject =
            response.jsonObject.toMutableMap().apply {
                paymentRequestID?.let {
                    this["payment_request_id"] = JsonPrimitive(it)
                }
                val responseCode = this["response_code"]?.jsonPrimitive?.contentOrNull
                this["response_code"] = JsonPrimitive(responseCode)
            }

        return JsonObject(newObject)
    }
}
