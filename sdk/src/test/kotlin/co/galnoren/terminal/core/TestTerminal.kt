/*
 * Provides the test doubles shared by the core tests. TestAction keeps kind, order_id and amount
 * in its data map and reads them back through the Action getters. TestTerminal is a TEST provider
 * on port 9 that runs those actions over whatever transport a test passes in, and turns JSON
 * replies with order_id and status into TerminalResults. FakeCloud is a loopback HTTP server
 * standing in for the transactions, void and logs endpoints, with a tunable reply code, delay and
 * number of dropped logs connections. waitUntil polls a condition until a deadline for the
 * asynchronous uploads.
 */
package co.galnoren.terminal.core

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
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.di.BluetoothService
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.ActionJob
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Action kinds of the test provider. */
enum class TestKind : TerminalAction { SALE, VOID }

/** An action whose fields are read from its data, as the providers' actions do. */
class TestAction(kind: TestKind, orderId: String, amount: Double = 10.0) : Action(
    mapOf(
        "kind" to JsonPrimitive(kind.name),
        "order_id" to JsonPrimitive(orderId),
        "amount" to JsonPrimitive(amount),
    )
) {
    /**
     * A missing or non-numeric amount reads as 0.0 instead of failing.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>) = data["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
    override fun getTransactionOrderID(data: Map<String, JsonElement>) = data["order_id"]?.jsonPrimitive?.contentOrNull
    override fun getPaymentMethod(data: Map<String, JsonElement>) = GenericPaymentMethod.CARD.name
    override fun getServicePaymentMethod(data: Map<String, JsonElement>) = GenericPaymentMethod.CARD.name
    /**
     * A kind outside SALE and VOID makes valueOf throw; a missing kind gives null.
     */
    override fun getTerminalAction(data: Map<String, JsonElement>) =
        data["kind"]?.jsonPrimitive?.contentOrNull?.let { TestKind.valueOf(it) }
}

/**
 * A provider for the tests: its replies are JSON objects with order_id and status, and its
 * transport is whatever the test gives.
 */
class TestTerminal(
    override val communicationService: TerminalCommunicationService? = null,
) : TerminalOperation(TerminalProvider("TEST", "IDR", listOf(9)), true) {
    /**
     * Verification is off, so the tests never need a verification step from the provider.
     */
    override val needVerify = false
    override val bluetooth: BluetoothService? = null

    /**
     * Starts the action on the device through runAction with false passed as its third argument.
     * The returned ActionJob and the callback are how tests observe completion, cancellation and
     * the result.
     */
    fun run(action: Action, device: TerminalDevice, callback: (TerminalResult?, ErrorData?) -> Unit): ActionJob =
        runAction(action, device, false, callback)

    override suspend fun onRefresh(payload: Action, device: TerminalDevice?, paymentRequestId: String?, isSimulation: Boolean?) = null
    override fun createOrderID() = "order"
    override fun toActions(commandType: CommandType?): List<TerminalAction> = emptyList()
    override fun prepareRequestPayload(payload: Action) = payload.data
    /**
     * The result is built without a device; the !! throws if the JSON is not an object.
     */
    override fun transformJsonToResult(json: JsonElement) = toTerminalResult(null, json)!!
    /**
     * Every reply is uploaded under the PAYMENT type with the reply object itself as the payload.
     */
    override fun toServicePayload(request: JsonElement, json: JsonObject, transactions: Transactions) =
        "PAYMENT" to (json as JsonElement)
    override fun onSettlement(command: Command, data: SettlementPayload): Action? = null
    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? = null
    override fun onPay(command: Command, data: PayPayload): Action? = null
    override fun onVoid(command: Command, data: VoidPayload): Action? = null
    /**
     * Always wraps the conversion in Success; a reply that is not an object yields Success(null).
     */
    override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?) = Result.Success(toTerminalResult(terminalDevice, json))
    override fun toTerminalResult(terminalDevice: TerminalDevice?, json: JsonElement?): TerminalResult? =
        json?.jsonObject?.let {
            TerminalResult(
                orderId = it["order_id"]?.jsonPrimitive?.contentOrNull,
                terminalId = terminalDevice?.id,
                status = Status.valueOf(it["status"]!!.jsonPrimitive.content),
            )
        }
    /**
     * These return null, meaning the provider reads no terminal id from replies, maps no payment
     * methods and reports no ping result.
     */
    override fun terminalID(data: JsonElement?): String? = null
    override fun toPaymentMethod(value: String): GenericPaymentMethod? = null
    override suspend fun ping(device: TerminalDevice): Boolean? = null
}

/**
 * The cloud API as far as the transaction upload goes, on a free loopback port: `transactions`
 * answers [transactionsCode] after [transactionsDelayMs], `logs` answers 200 once [logsFailures]
 * requests have had their connection closed unanswered. Every request's path is recorded.
 */
class FakeCloud(var transactionsCode: String = "SUCCESS") : AutoCloseable {
    /**
     * Server handler threads append while the test reads, so a copy-on-write list keeps reads
     * consistent without locking.
     */
    val paths: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Volatile so a delay set by the test thread is seen by the server's handler thread.
     */
    @Volatile var transactionsDelayMs = 0L
    /**
     * The count of logs requests still to be dropped; tests set it before the requests arrive.
     */
    val logsFailures = AtomicInteger()
    /**
     * Binding port 0 takes a free loopback port, and a backlog of 0 leaves the queue size to the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/integration/")
            // The body is read fully before replying so the client is not left writing to a
            // connection the server is about to answer or close.
            exchange.requestBody.readAllBytes()
            paths.add(path)
            // getAndUpdate returns the count before decrementing and never goes below zero. With
            // logsFailures set to 4, the first four logs requests see 4, 3, 2 and 1 and are
            // dropped, and the fifth sees 0 and is answered.
            if (path == "logs" && logsFailures.getAndUpdate { maxOf(it - 1, 0) } > 0) {
                // Closing without sending headers leaves the client with a broken connection
                // instead of an error status.
                exchange.close()
                return@createContext
            }
            // Only the payment upload is delayed; void and logs answer at once.
            if (path == "transactions") Thread.sleep(transactionsDelayMs)
            // Both payment routes answer 200 with transactionsCode in the body, so a FAILED upload
            // is still HTTP success and the client has to read the code.
            val (status, body) = when (path) {
                "transactions", "transactions/void" -> 200 to """{"code":"$transactionsCode","message":"ok"}"""
                "logs" -> 200 to "{}"
                else -> 404 to """{"code":"DATA_NOT_FOUND","message":"no route"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Sends the exact body length so the client knows where the response ends.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * The base URL ends in /integration/ to match the prefix stripped from request paths above.
     */
    val baseUrl = "http://127.0.0.1:${server.address.port}/integration/"

    /**
     * A delay of 0 stops the server at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** Polls [condition] every 20 ms for up to [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    // The deadline is absolute, so slow checks count against the timeout too.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (condition()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition that became true during the final sleep
    // still passes.
    return condition()
}
