package co.galnoren.terminal.cashup

import co.galnoren.terminal.cashup.utils.setPrintReceiptEnabled
import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.PrintReceiptConfiguration
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.h2h.BaseTerminalGateway
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame

/**
 * Cashup jobs as an SDK caller runs them: TerminalCashup added to a gateway with a registered
 * device, commands executed on it, the cloud stand-in on 127.0.0.1 for verification and sync.
 */
class TerminalCashupTest {

    /**
     * What a host app hands in: a launcher whose transport answers as the Cashup app does, from
     * the request (invoice numbers counted, amount and order id echoed).
     */
    private class HostAppLauncher(private val installed: Boolean = true) : BaseProviderAppLauncher {
        /**
         * Holds every payload the transport received, in order. Its size also numbers invoices in
         * replies that carry no invoice_num of their own.
         */
        val requests = mutableListOf<Map<String, JsonElement>>()
        /**
         * With "OK" the reply approves; any other value produces a decline with message "Card
         * declined" and response code 51.
         */
        var status = "OK"

        private val service = object : TerminalCommunicationService() {
            override suspend fun connect(
                device: TerminalDevice,
                port: Int,
                payload: Map<String, JsonElement>?,
            ): Result<JsonElement?> {
                // A null payload is recorded as an empty map.
                val request = payload.orEmpty()
                // The request is recorded before the reply is built, so the count already includes
                // it and the first request gets invoice 000001.
                requests += request
                return Result.Success(reply(request))
            }
        }

        private fun reply(request: Map<String, JsonElement>): JsonObject = buildJsonObject {
            put("status", status)
            put("message", if (status == "OK") "Approved" else "Card declined")
            put("response_code", if (status == "OK") "00" else "51")
            // A request's own invoice_num is echoed back, as a void sends one. Otherwise the
            // number is the request count padded to six digits, so the second pay gets 000002.
            put("invoice_num", request["invoice_num"] ?: JsonPrimitive(requests.size.toString().padStart(6, '0')))
            // The amount comes back as base_amount. An additional_param object comes back
            // flattened to a string such as {order_id=ORD-1}.
            request["amount"]?.let { put("base_amount", it) }
            (request["additional_param"] as? JsonObject)?.let { params ->
                put("additional_param", params.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value.jsonPrimitive.content}" })
            }
            // The reply uses a fixed timestamp. The results asserted below expect PAID_AT from it,
            // and from the shorter value used at the end of the decline test.
            put("midware_timestamp", "1765965600000")
            // Only a QRIS action adds qr_pay_app_name. That QRIS result is asserted with payment
            // method "QR".
            if (request["action"]?.jsonPrimitive?.content == "QRIS") put("qr_pay_app_name", "QRIS")
        }

        /**
         * The app counts as available only when installed is true and the queried package is
         * TerminalCashup's own. With installed set to false, providerWithAppLauncher comes back
         * null.
         */
        override fun isProviderAppAvailable(packageName: String) = installed && packageName == TerminalCashup.getPackageName()

        /**
         * Returns the same service instance on every call, so all requests collect in one list.
         */
        override fun getCommunicationService(): TerminalCommunicationService = service
    }

    companion object {
        private const val DEVICE_ID = "CASHUP-T1"
        private const val PAID_AT = "2025-12-17T10:00:00Z"
        private lateinit var cloud: CloudApiStandIn
        private lateinit var gateway: BaseTerminalGateway
        private val device = TerminalDevice.create(DEVICE_ID, "127.0.0.1", "CASHUP")

        @BeforeAll
        @JvmStatic
        fun setUp() {
            // Port 0 takes a free port. Its base URL must be in the system property before
            // initialize runs on the next lines.
            cloud = CloudApiStandIn(CloudApiConfig(port = 0)).start()
            System.setProperty("galnoren.api.integration", cloud.baseUrl("integration"))
            System.setProperty("galnoren.data.dir", Files.createTempDirectory("cashup-test").toString())
            TerminalApp.initialize("test-key", TerminalMode.INTEGRATION, AppInformation("1.9.0", "co.galnoren.test", "Cashup test"))
            gateway = BaseTerminalGateway().apply {
                setAutoStartService(false)
                addProvider(TerminalCashup)
                // The device is registered so that commands addressed to DEVICE_ID resolve to it.
                registerDevices(listOf(device))
            }
        }

        @AfterAll
        @JvmStatic
        fun tearDown() {
            cloud.stop()
        }
    }

    @AfterEach
    fun reset() {
        // Resets the launcher and the receipt switch, so one test's settings do not leak into the
        // next.
        TerminalCashup.providerAppLauncher = null
        gateway.setPrintReceiptEnabled(false)
    }

    /**
     * Every command here names provider CASHUP and the one device. Its payload is carried as
     * rawPayload.
     */
    private fun command(
        type: CommandType,
        paymentRequestId: String?,
        orderId: String? = null,
        payload: JsonObject,
    ) = Command(
        terminalId = DEVICE_ID,
        orderId = orderId,
        paymentRequestId = paymentRequestId,
        type = type,
        provider = "CASHUP",
        rawPayload = payload,
    )

    /**
     * A PAY carrying request_amount and a single payment method.
     */
    private fun pay(orderId: String, paymentRequestId: String, amount: Int, method: String) =
        command(CommandType.PAY, paymentRequestId, orderId, buildJsonObject {
            put("request_amount", amount)
            putJsonArray("payment_methods") { add(JsonPrimitive(method)) }
        })

    /**
     * A VOID carrying transaction_id and payment_method, with no payment request id and no order
     * id.
     */
    private fun void(transactionId: String, method: String) =
        command(CommandType.VOID, null, payload = buildJsonObject {
            put("transaction_id", transactionId)
            put("payment_method", method)
        })

    /**
     * The request map the Cashup app is expected to receive. The order id travels inside
     * additional_param, and print_receipt mirrors the gateway's receipt switch.
     */
    private fun payRequest(action: String, amount: Int, orderId: String, paymentRequestId: String, printReceipt: Boolean) =
        mapOf(
            "action" to JsonPrimitive(action),
            "amount" to JsonPrimitive(amount),
            "additional_param" to JsonObject(mapOf("order_id" to JsonPrimitive(orderId))),
            "payment_request_id" to JsonPrimitive(paymentRequestId),
            "print_receipt" to JsonPrimitive(printReceipt),
        )

    @Test
    fun `pay by card and QRIS goes through the host app's launcher and is called back to the cloud`() = runBlocking {
        val launcher = HostAppLauncher()
        TerminalCashup.providerAppLauncher = launcher
        // With an installed launcher set, the gateway reports TerminalCashup as its provider with
        // an app launcher.
        assertSame(TerminalCashup, gateway.providerWithAppLauncher)

        // The two pays run in order, so the card pay gets invoice 000001 and the QRIS pay gets
        // 000002.
        val card = gateway.execute(pay("ORD-1", "PR-1", 15000, "CARD")) {}
        val qris = gateway.execute(pay("ORD-2", "PR-2", 20000, "ID_QRIS")) {}

        // Method ID_QRIS is sent as action QRIS. print_receipt is false because the switch was
        // turned off after the previous test.
        assertEquals(
            listOf(payRequest("CARD", 15000, "ORD-1", "PR-1", false), payRequest("QRIS", 20000, "ORD-2", "PR-2", false)),
            launcher.requests,
        )
        assertIs<Result.Success<TerminalResult>>(card)
        // The amount is mapped as a Double and the currency is IDR. The paid time comes from the
        // reply's timestamp.
        assertEquals(TerminalResult("ORD-1", DEVICE_ID, "000001", "CARD", 15000.0, "IDR", PAID_AT, Status.SUCCESS), card.data)
        assertEquals(TerminalResult("ORD-2", DEVICE_ID, "000002", "QR", 20000.0, "IDR", PAID_AT, Status.SUCCESS), qris.data)
        // A payment request id makes the stored reply a callback, awaited before execute returns.
        val callbacks = cloud.received("callbacks").map { it.payload!!.jsonObject }
        // Each payment request id must have exactly one callback, carrying its own invoice number
        // and approval code 00.
        for ((id, invoice) in listOf("PR-1" to "000001", "PR-2" to "000002")) {
            val callback = callbacks.single { it["payment_request_id"] == JsonPrimitive(id) }
            assertEquals(JsonPrimitive(invoice), callback["invoice_num"])
            assertEquals(JsonPrimitive("00"), callback["response_code"])
        }
    }

    @Test
    fun `void is verified, sent by invoice number and synced as a void, a QRIS void refused`() = runBlocking {
        val launcher = HostAppLauncher()
        TerminalCashup.providerAppLauncher = launcher

        // Only the part of "000007|ORD-7" before the "|" reaches the app as invoice_num. The QRIS
        // void is refused before any request is sent.
        val voided = gateway.execute(void("000007|ORD-7", "CARD")) {}
        val qris = gateway.execute(void("000008", "QRIS")) {}

        // Exactly one request was sent, the card void of 000007; the refused QRIS void never
        // reached the launcher.
        assertEquals(listOf<Map<String, JsonElement>>(mapOf("action" to JsonPrimitive("VOID"), "invoice_num" to JsonPrimitive("000007"))), launcher.requests)
        assertEquals(Status.SUCCESS, voided.data?.status)
        assertEquals("000007", voided.data?.terminalReference)
        assertEquals(ErrorCode.UNSUPPORTED, qris.error?.code)
        assertEquals("Action not allowed", qris.error?.message)
        // Without a payment request id the cloud verifies first (as CARD), and the success is
        // synced in the background to transactions/void.
        val verify = cloud.received("verify").first().payload!!.jsonObject
        assertEquals("CARD", verify["payment_method"]?.jsonPrimitive?.content)
        fun synced(kind: String) = cloud.received(kind).filter { it.payload!!.jsonObject["invoice_num"] == JsonPrimitive("000007") }
        // The sync runs in the background, so the test polls for the log up to 50 times at 100 ms,
        // about 5 seconds in all.
        repeat(50) { if (synced("logs").isEmpty()) delay(100) }
        assertEquals(1, synced("void").size)
        assertEquals(1, synced("logs").size)
    }

    @Test
    fun `without a launcher or with its app missing, a pay is refused by the base transport`() = runBlocking {
        // A missing launcher and a launcher whose app is not installed must both leave the gateway
        // with no provider using an app launcher.
        for (launcher in listOf(null, HostAppLauncher(installed = false))) {
            TerminalCashup.providerAppLauncher = launcher
            assertNull(gateway.providerWithAppLauncher)

            val result = gateway.execute(pay("ORD-9", "PR-9", 5000, "CARD")) {}

            assertIs<Result.Error<TerminalResult>>(result)
            assertEquals(ErrorCode.UNSUPPORTED, result.error?.code)
            // Even refused, the result keeps the order id, the terminal, the method and the
            // amount. The reference, currency and time stay unset.
            assertEquals(TerminalResult("ORD-9", DEVICE_ID, paymentMethod = "CARD", amount = 5000.0), result.data)
            // With no launcher the request count is read as 0.
            assertEquals(0, launcher?.requests?.size ?: 0)
        }
    }

    @Test
    fun `a declined reply is a FAILED result with TRANSACTION_FAILED and the app's message`() = runBlocking {
        // Setting status to FAILED makes every reply from this launcher a decline.
        val launcher = HostAppLauncher().apply { status = "FAILED" }
        TerminalCashup.providerAppLauncher = launcher

        val result = gateway.execute(pay("ORD-3", "PR-3", 12000, "CARD")) {}

        assertIs<Result.Error<TerminalResult>>(result)
        assertEquals(ErrorCode.TRANSACTION_FAILED, result.error?.code)
        assertEquals("Card declined", result.error?.message)
        // A declined result still carries the invoice number, the currency and the paid time.
        assertEquals(TerminalResult("ORD-3", DEVICE_ID, "000001", "CARD", 12000.0, "IDR", PAID_AT, Status.FAILED), result.data)
        // Only an exact "OK" succeeds; a reply without an amount has no currency, and
        // additional_param keeps a value holding "=".
        val reply = buildJsonObject {
            put("status", "ok")
            put("invoice_num", "000004")
            put("additional_param", "{order_id=A1, note=x=y}")
            put("midware_timestamp", "1765965600")
        }
        // toResult is called directly on a reply built by hand, with no launcher involved.
        val mapped = TerminalCashup.toResult(device, reply)
        assertEquals(ErrorCode.TRANSACTION_FAILED, mapped?.error?.code)
        // The order id A1 is parsed from additional_param even though the note's value holds "=".
        // With no amount, both amount and currency are null. With no action, the method is CARD,
        // and the seconds timestamp also maps to PAID_AT.
        assertEquals(TerminalResult("A1", DEVICE_ID, "000004", "CARD", null, null, PAID_AT, Status.FAILED), mapped?.data)
    }

    @Test
    fun `the print-receipt switch reaches TerminalCashup and its pay requests`() = runBlocking {
        val launcher = HostAppLauncher()
        TerminalCashup.providerAppLauncher = launcher

        // As the desktop settings do with TerminalH2H.
        gateway.setPrintReceiptEnabled(true)
        // With the switch on, the app receives print_receipt true.
        gateway.execute(pay("ORD-4", "PR-4", 1000, "CARD")) {}
        assertEquals(payRequest("CARD", 1000, "ORD-4", "PR-4", true), launcher.requests.single())

        // A receiver that is not a gateway leaves the switch as it is.
        object : PrintReceiptConfiguration {}.setPrintReceiptEnabled(false)
        // After the call on an object that is not a gateway, TerminalCashup still builds
        // print_receipt true.
        val next = pay("ORD-5", "PR-5", 1000, "CARD")
        assertEquals(JsonPrimitive(true), TerminalCashup.toActionPayload(next, next.data)?.data?.get("print_receipt"))
        gateway.setPrintReceiptEnabled(false)
        // Turning the switch off through the gateway flips the next payload to false.
        assertEquals(JsonPrimitive(false), TerminalCashup.toActionPayload(next, next.data)?.data?.get("print_receipt"))
    }
}
