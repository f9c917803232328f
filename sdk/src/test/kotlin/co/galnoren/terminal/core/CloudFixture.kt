package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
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
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.fail

/**
 * The cloud API stand-in, started once on a free loopback port, and TerminalApp pointed at it through the
 * galnoren.api.* system properties.
 */
object CloudFixture {
    const val TEST_KEY = "cloud-test-key"
    const val LIVE_KEY = "cloud-live-key"
    const val LATEST = "2.1.0"
    const val APP_ID = "co.galnoren.terminal.test"

    /**
     * Started on first use, on a free port. A shutdown hook stops it when the JVM exits.
     */
    val standIn: CloudApiStandIn by lazy {
        CloudApiStandIn(
            CloudApiConfig(port = 0, testKey = TEST_KEY, liveKey = LIVE_KEY, latestVersion = LATEST,
                downloadUrl = "https://127.0.0.1/downloads/gateway-$LATEST", minVersion = "2.0.0")
        ).start().also { Runtime.getRuntime().addShutdownHook(Thread { it.stop() }) }
    }

    /** TerminalApp.initialize against the stand-in, with a fresh transaction store. */
    fun initialize(mode: TerminalMode = TerminalMode.INTEGRATION, key: String? = TEST_KEY, appVersion: String = LATEST,
                   integrationUrl: String = standIn.baseUrl(CloudApiStandIn.INTEGRATION)) {
        System.setProperty("galnoren.api.integration", integrationUrl)
        System.setProperty("galnoren.api.live", standIn.baseUrl(CloudApiStandIn.LIVE))
        // Each call creates a new temporary directory, so every initialize starts with an empty
        // transaction store.
        System.setProperty("galnoren.data.dir", Files.createTempDirectory("galnoren-cloud").toString())
        TerminalApp.initialize(key, mode, AppInformation(appVersion, APP_ID, "Cloud test"))
    }

    /** Runs [action] on [device] as a provider's public call does (TerminalOperation.runAction) and waits for its callback. */
    suspend fun run(operation: LoopbackOperation, action: Action, device: TerminalDevice, simulation: Boolean = false): Result<TerminalResult> {
        var result: Result<TerminalResult>? = null
        // A null error becomes Success with the data. Otherwise the result is an Error that keeps
        // both the data and the error. join waits for the job to finish, and if no callback
        // arrived by then the test fails.
        operation.start(action, device, simulation) { data, error ->
            result = if (error == null) Result.Success(data) else Result.Error(data, error)
        }.join()
        return result ?: fail("no callback")
    }
}

/** An in-process device: it answers each payload with an approval numbered per device. */
class LoopbackDevice : TerminalCommunicationService() {
    /**
     * One counter per LoopbackDevice instance, so trace numbers keep rising across every device
     * that instance serves.
     */
    val calls = AtomicInteger()

    override suspend fun connect(device: TerminalDevice, port: Int, payload: Map<String, JsonElement>?): Result<JsonElement?> {
        // The counter numbers each connect; the third call, for example, gets trace number 000003.
        val trace = calls.incrementAndGet()
        // Echoes the payload back with terminal_id, trace_number and status added. Because the map
        // on the right wins, these three replace any payload keys of the same name.
        return Result.Success(JsonObject(payload.orEmpty() + mapOf(
            "terminal_id" to JsonPrimitive(device.id),
            "trace_number" to JsonPrimitive(trace.toString().padStart(6, '0')),
            "status" to JsonPrimitive("SUCCESS"),
        )))
    }
}

/**
 * A provider whose terminal is [LoopbackDevice]: the smallest TerminalOperation that runs the core's own jobs.
 * Its requests are [TestAction]s. A payment uploads to transactions, a void to transactions/void, a command's result
 * to callbacks.
 */
class LoopbackOperation(override val needVerify: Boolean = true) :
    TerminalOperation(TerminalProvider("LOOPBACK", "IDR", listOf(1)), true) {
    /**
     * Kept public so tests can read the call count.
     */
    val loopback = LoopbackDevice()
    override val communicationService: TerminalCommunicationService = loopback
    override val bluetooth: BluetoothService? = null

    fun start(action: Action, device: TerminalDevice, simulation: Boolean, callback: (TerminalResult?, ErrorData?) -> Unit) =
        runAction(action, device, simulation, callback)

    override suspend fun onRefresh(payload: Action, device: TerminalDevice?, paymentRequestId: String?, isSimulation: Boolean?) = null
    override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?) = Result.Success(toTerminalResult(terminalDevice, json))
    /**
     * Maps order_id, terminal_id, trace_number and amount from the reply. The status is SUCCESS
     * only when the reply holds exactly "SUCCESS", and FAILED otherwise.
     */
    override fun toTerminalResult(terminalDevice: TerminalDevice?, json: JsonElement?): TerminalResult? = json?.jsonObject?.let {
        TerminalResult(
            orderId = it["order_id"]?.jsonPrimitive?.contentOrNull,
            terminalId = it["terminal_id"]?.jsonPrimitive?.contentOrNull,
            terminalReference = it["trace_number"]?.jsonPrimitive?.contentOrNull,
            amount = it["amount"]?.jsonPrimitive?.doubleOrNull,
            status = if (it["status"]?.jsonPrimitive?.contentOrNull == "SUCCESS") Status.SUCCESS else Status.FAILED,
        )
    }
    override fun terminalID(data: JsonElement?) = data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull
    override fun toPaymentMethod(value: String) = GenericPaymentMethod.CARD
    override suspend fun ping(device: TerminalDevice) = true
    override fun createOrderID() = "ORDER-${System.nanoTime()}"
    /**
     * Every command type maps to the single SALE action.
     */
    override fun toActions(commandType: CommandType?) = listOf(TestKind.SALE)
    override fun prepareRequestPayload(payload: Action) = payload.data
    override fun transformJsonToResult(json: JsonElement) = toTerminalResult(null, json)!!
    override fun toServicePayload(request: JsonElement, json: JsonObject, transactions: Transactions): Pair<String?, JsonElement?> {
        // A payment request id always makes the upload a CALLBACK, even for a void. Otherwise a
        // VOID action uploads as VOID and anything else as PAYMENT.
        val type = when {
            transactions.paymentRequestId != null -> "CALLBACK"
            transactions.action == TestKind.VOID.name -> "VOID"
            else -> "PAYMENT"
        }
        // The payment request id is always added, which becomes a JSON null when the transaction
        // has none.
        return type to JsonObject(json + ("payment_request_id" to JsonPrimitive(transactions.paymentRequestId)))
    }
    override fun onSettlement(command: Command, data: SettlementPayload) = null
    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload) = null
    /**
     * The order id comes from the command, or a fresh one when it has none. A missing request
     * amount becomes 0.0.
     */
    override fun onPay(command: Command, data: PayPayload) =
        TestAction(TestKind.SALE, command.orderId ?: createOrderID(), data.requestAmount ?: 0.0)
    /**
     * A void carries an amount of 0.0.
     */
    override fun onVoid(command: Command, data: VoidPayload) =
        TestAction(TestKind.VOID, command.orderId ?: createOrderID(), 0.0)
}
