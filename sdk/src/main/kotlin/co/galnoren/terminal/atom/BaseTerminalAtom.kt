/*
 * Adapts the ATOM terminal provider (currency VND) to the shared TerminalOperation flow. Incoming
 * commands become AtomAction requests. Replies that AtomWebSocketService pushes into resultFlow
 * are decoded with xenJson as AtomTerminalResult and mapped to TerminalResult. Finished
 * transactions become sync payloads. Every decode uses the same serializer, so all of these paths
 * share one reply JSON shape. When a command carries no order id, a timestamp id from
 * createOrderID fills the gap.
 */
package co.galnoren.terminal.atom

import co.galnoren.terminal.atom.data.AtomAction
import co.galnoren.terminal.atom.data.AtomTerminalResult
import co.galnoren.terminal.atom.data.AtomTransactionType
import co.galnoren.terminal.atom.service.AtomWebSocketService
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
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
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

open class BaseTerminalAtom(
) : TerminalOperation(
    TerminalProvider("ATOM", "VND", ATOM_PORTS),
    false
) {
    override val needVerify: Boolean = false

    /**
     * Replies land in the inherited resultFlow. The WebSocket client is passed as a factory
     * lambda, so the service decides when appModule.wssClient() is called.
     */
    override val communicationService: TerminalCommunicationService =
        AtomWebSocketService(resultFlow) { appModule.wssClient() }

    /**
     * These action names are matched exactly against transactions.action in toServicePayload to
     * choose a PAYMENT or VOID payload.
     */
    private val paymentActions = listOf("SALE")
    private val voidActions = listOf("VOID")
    private val refundActions = listOf<String>()
    protected override val bluetooth: Nothing? = null

    /**
     * A transaction whose status is not exactly one of these, case-sensitive, yields no PAYMENT or
     * VOID payload. Callback transactions return before this check.
     */
    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    /**
     * ATOM does no refresh, so null is returned for every request.
     */
    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = null

    /**
     * Maps with the operation's current device property, while toTerminalResult takes the device
     * as an argument.
     */
    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        return xenJson.decodeFromJsonElement(AtomTerminalResult.serializer(), json)
            .toTerminalResult(device)
    }

    /**
     * The action's data map is sent unchanged, so all field shaping happens when the AtomAction is
     * built.
     */
    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        return payload.data
    }

    override fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): Result<TerminalResult>? {
        // Null JSON gives null. If toErrorCode finds an error, that error's Result is returned,
        // carrying transactionDetail's ISO response code. Otherwise the decoded value is wrapped
        // in Success and map converts it for terminalDevice.
        return json?.let {
            val value = xenJson.decodeFromJsonElement(AtomTerminalResult.serializer(), json)
            val atomError = value.toErrorCode()
            (atomError?.toResult(value.transactionDetail?.isoResponseCode, value)
                ?: Result.Success(value)).map {
                it?.toTerminalResult(
                    terminalDevice
                )
            }
        }
    }

    override fun toTerminalResult(
        terminalDevice: TerminalDevice?,
        json: JsonElement?
    ): TerminalResult? {
        return json?.let {
            xenJson.decodeFromJsonElement(AtomTerminalResult.serializer(), json)
                .toTerminalResult(terminalDevice)
        }
    }

    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        // Takes the first AtomTransactionType, in declaration order, whose value appears anywhere
        // in the string, ignoring case. Entry order therefore decides when several match, and no
        // match gives null.
        val type = AtomTransactionType.entries.firstOrNull {
            value.contains(it.value, ignoreCase = true)
        } ?: return null
        return type.toPaymentMethod()

    }

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        // Decoding runs before any branch, so a reply that does not fit AtomTerminalResult throws
        // even on the callback path.
        val data = xenJson.decodeFromJsonElement(AtomTerminalResult.serializer(), json)

        // A transaction tied to a payment request always returns CALLBACK with the raw reply plus
        // payment_request_id, whatever its status or action.
        if (transactions.paymentRequestId != null) {
            val espayJson = syncCallback(transactions.paymentRequestId, json)
            return "CALLBACK" to espayJson
        }

        // The null to null pair means there is nothing to sync.
        if (successStatuses.none { it == transactions.status }) return null to null
        return when {
            paymentActions.contains(transactions.action) -> {
                "PAYMENT" to syncPaymentData(data)
            }

            voidActions.contains(transactions.action) -> {
                "VOID" to syncVoidData(data)
            }

            refundActions.contains(transactions.action) -> {
                "VOID" to syncVoidData(data)
            }
            else -> return null to null
        }

    }

    /**
     * Re-encodes the decoded result through the AtomTerminalResult serializer instead of
     * forwarding the raw reply JSON.
     */
    private fun syncPaymentData(atomResult: AtomTerminalResult): JsonElement {

        return xenJson.encodeToJsonElement(
            AtomTerminalResult.serializer(),
            atomResult
        )
    }

    private fun syncVoidData(atomResult: AtomTerminalResult): JsonElement {
        return xenJson.encodeToJsonElement(
            AtomTerminalResult.serializer(),
            atomResult
        )
    }

    /**
     * Copies the reply's fields and adds or overwrites payment_request_id. jsonObject throws if
     * the reply is not a JSON object.
     */
    private fun syncCallback(paymentRequestID: String, responseJson: JsonElement): JsonElement {
        val map = responseJson.jsonObject
            .toMutableMap()

        map["payment_request_id"] = JsonPrimitive(paymentRequestID)
        return JsonObject(map)
    }

    override fun onVoid(command: Command, data: VoidPayload): AtomAction? {
        // The trace number is the last "|"-separated part of the transaction id
        val traceNumber = data.transactionId?.split("|")?.last()
        // For example, the id "A|B|123" gives invoice number "123". An id with no "|" is used
        // whole, and a null id gives no action at all.
        return traceNumber
            ?.let {
                AtomAction.Void(
                    orderID = command.orderId,
                    invoiceNo = it,
                )
            }
    }

    override fun onPay(command: Command, data: PayPayload): AtomAction? {
        // The order number falls back from orderId to referenceId, then to a fresh timestamp id.
        val orderNumber = command.orderId ?: command.referenceId ?: createOrderID()

        // 1. Log the provided payment methods
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        // Only the first payment method is checked, and it must contain some type's paymentMethod
        // name. A missing list, an empty list or no matching type makes onPay return null.
        val action = data.paymentMethods?.firstOrNull()
            // 2. Try to find a match in AtomTransactionType based on the first provided payment method
            ?.let { methods ->
                AtomTransactionType.entries.firstOrNull { type ->
                    type.paymentMethod?.name?.let { methods.contains(it, ignoreCase = true) } == true
                }
            }
            // 3. Build the payment action with the whole-number request amount
            ?.let {
                // A missing amount is sent as 0.
                val amount = data.requestAmount?.toInt() ?: 0
                XLogger.debug("Payment amount: $amount")
                AtomAction.Payment(
                    orderID = orderNumber,
                    amount = amount,
                    action = it
                )
            }

            XLogger.debug("Payment Action: ${action?.data}")
        return action
    }


    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? {
        // The transaction id is used whole as the invoice number, unlike onVoid, which keeps only
        // the last "|" part.
        return AtomAction.PrintReceipt(
            orderID = command.orderId,
            invoiceNo = data.transactionId,
        )
    }

    override fun onSettlement(command: Command, data: SettlementPayload): Action? {
        // Settlement uses the same timestamp fallback as payment when no order id is given.
        val orderId = command.orderId ?: createOrderID()
        return AtomAction.Settlement(orderID = orderId)
    }

    @OptIn(FormatStringsInDatetimeFormats::class)
    override fun createOrderID(): String {
        // Builds 12 digits from the UTC clock, from the year's last two digits through seconds.
        // Two calls within the same second return the same id.
        val loc = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val format = LocalDateTime.Format {
            byUnicodePattern("yyMMddHHmmss")
        }
        return loc.format(format)
    }

    override fun terminalID(data: JsonElement?): String? {
        // Returns null when terminal_id is absent or JSON null. A reply that is not an object
        // throws from jsonObject.
        return data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull
    }

    override suspend fun ping(device: TerminalDevice): Boolean {
        // Sends a test transaction; any failure counts as unreachable.
        return try {
            // Only the first ATOM port is probed. An empty port list throws, is caught below and
            // reports false.
            val openPort = ATOM_PORTS.first()
            val res = communicationService.connectWithMutex(
                device = device,
                port = openPort,
                payload = mapOf("tranxType" to JsonPrimitive("TEST"))
            )
            // Any non-Success result, including an error reply, counts as unreachable.
            return res is Result.Success
        } catch (_: Exception) {
            // A cancelled caller is not kept running.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        // Only PAY and VOID map to ATOM actions. Every other command type, and null, gets an empty
        // list.
        return when (commandType) {
            CommandType.PAY -> listOf(AtomTransactionType.SALE)
            CommandType.VOID -> listOf(AtomTransactionType.VOID)
            else -> emptyList()
        }
    }
}
