package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.ntt.NttFixture.TID
import co.galnoren.terminal.ntt.NttFixture.cloud
import co.galnoren.terminal.ntt.NttFixture.device
import co.galnoren.terminal.ntt.NttFixture.lastRequest
import co.galnoren.terminal.ntt.data.NTTTransactionType
import co.galnoren.terminal.ntt.data.TerminalDevice
import co.galnoren.terminal.ntt.service.NTTWebSocketService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.assertFalse
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * The provider's own execute path, as the gateway runs a cloud command on an NTT terminal: the command becomes an
 * NTT action, goes to the stand-in terminal, and its result is stored and synced to the cloud stand-in.
 */
class NttExecuteTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = NttFixture.initialize()

        /**
         * Shared with NttErrorResultTest; the payload text is parsed with xenJson into the
         * command's raw JSON.
         */
        fun command(type: CommandType, payload: String, orderId: String? = null, paymentRequestId: String? = null) =
            Command(TID, orderId = orderId, paymentRequestId = paymentRequestId, type = type, rawPayload = xenJson.parseToJsonElement(payload))

        /**
         * runBlocking lets the plain test methods call the suspending execute.
         */
        fun execute(command: Command): Result<TerminalResult>? = runBlocking {
            TerminalNTT.execute(TerminalNTT.toActionPayload(command, command.data), command, device, false)
        }

        /**
         * Matches the payment request id anywhere in a recorded body, without parsing it.
         */
        fun synced(kind: String, paymentRequestId: String) = cloud.received(kind).any { paymentRequestId in it.body.toString() }
    }

    @Test
    fun `pay by card is approved, stored and sent back as a callback`() {
        val result = execute(command(CommandType.PAY, """{"request_amount": 250.0, "payment_methods": ["CARD"]}""", "GW-CARD-1", "PR-CARD-1"))

        assertIs<Result.Success<TerminalResult>>(result)
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals(250.0, result.data!!.amount)
        // The request to the terminal is tagged text, so fields are checked as substrings: the
        // CARD method becomes trade_type and the order id becomes pos_ref_no.
        assertTrue("<trade_type>CARD</trade_type>" in lastRequest && "<pos_ref_no>GW-CARD-1</pos_ref_no>" in lastRequest)
        val stored = TerminalNTT.transactionRecords(listOf(NTTTransactionType.SALE))!!
        assertTrue(stored.any { it.orderId == "GW-CARD-1" && it.terminalReference == result.data!!.terminalReference })
        // The callback is awaited because it may reach the cloud after execute returns.
        NttFixture.await("the callback of PR-CARD-1") { synced("callbacks", "PR-CARD-1") }
    }

    @Test
    fun `pay by QR and then void it`() {
        val sale = execute(command(CommandType.PAY, """{"request_amount": 99.5, "payment_methods": ["THAIQRCODE"]}""", "GW-QR-1", "PR-QR-1"))
        assertEquals(Status.SUCCESS, sale!!.data!!.status)
        assertTrue("<trade_type>THAIQRCODE</trade_type>" in lastRequest)
        // The reference has the form METHOD|number, and the void request sends only the part after
        // the bar as invoice_no.
        val reference = sale.data!!.terminalReference!!

        val void = execute(command(CommandType.VOID, """{"transaction_id": "$reference", "payment_method": "THAIQRCODE"}""", "GW-QR-1", "PR-VOID-1"))

        assertIs<Result.Success<TerminalResult>>(void)
        assertEquals(reference, void.data!!.terminalReference)
        assertTrue("<transaction_type>VOID</transaction_type>" in lastRequest && "<invoice_no>${reference.substringAfter('|')}</invoice_no>" in lastRequest)
        assertTrue(TerminalNTT.transactionRecords(listOf(NTTTransactionType.VOID))!!.any { it.terminalReference == reference })
        NttFixture.await("the callback of PR-VOID-1") { synced("callbacks", "PR-VOID-1") }
    }

    @Test
    fun `print receipt and settle are answered unsupported without reaching the terminal`() {
        // Comparing the terminal's request count before and after shows that neither command was
        // sent.
        val before = NttFixture.terminal.requests.size

        val receipt = execute(command(CommandType.PRINT_RECEIPT, """{"transaction_id": "CARD|000001"}""", "GW-RCPT-1", "PR-RCPT-1"))
        val settle = execute(command(CommandType.SETTLE, """{"payment_method": "CARD"}""", null, "PR-SETTLE-1"))

        assertEquals(ErrorCode.UNSUPPORTED, receipt!!.error!!.code)
        assertEquals(ErrorCode.UNSUPPORTED, settle!!.error!!.code)
        assertEquals(before, NttFixture.terminal.requests.size)
    }

    @Test
    fun `ping reaches the terminal, and not an address where no terminal listens`() = runBlocking {
        assertTrue(TerminalNTT.ping(device))
        assertTrue("<transaction_type>TEST</transaction_type>" in lastRequest)
        assertFalse(TerminalNTT.ping(TerminalDevice("NTT00404", "127.0.0.2")))
    }

    /** The provider's transport, as execute and ping reach it, and a TEST request for it. */
    private val service get() = TerminalNTT.websocketService as NTTWebSocketService
    /**
     * A request holding only transaction_type TEST, the same type ping sends as checked above.
     */
    private val test = mapOf("transaction_type" to JsonPrimitive("TEST"))

    @Test
    fun `a terminal that resets the connection after the request leaves no socket open`() = runBlocking {
        val server = ServerSocket(NTT_PORTS.first(), 8, InetAddress.getByName("127.0.0.3"))
        val acceptor = thread {
            // The server reads one line of the request and closes with SO_LINGER 0, which sends a
            // reset instead of a normal close; runCatching absorbs accept failing when the server
            // closes first.
            runCatching { server.accept().use { it.getInputStream().bufferedReader().readLine(); it.setSoLinger(true, 0) } }
        }
        try {
            val device = TerminalDevice("NTT00403", "127.0.0.3")
            assertEquals(ErrorCode.FAILED_TO_CONNECT, service.connectWithMutex(device, NTT_PORTS.first(), test).error?.code)
            // After the reset, no socket stays registered under the device id.
            assertNull(service.sockets[device.id])
        } finally {
            server.close()
            // The join is bounded so that an acceptor still blocked cannot hang the test.
            acceptor.join(2_000)
        }
    }

    @Test
    fun `requests to the terminal leave no open files behind`() = runBlocking {
        // Counts this process's open descriptors from /proc/self/fd, so the test needs a system
        // that provides that directory, such as Linux.
        fun openFiles() = File("/proc/self/fd").list()!!.size
        // One ping before the baseline keeps anything opened only once out of the count.
        assertTrue(TerminalNTT.ping(device))
        val before = openFiles()
        repeat(10) { assertTrue(TerminalNTT.ping(device)) }
        // Fewer than 10 new descriptors after 10 pings means the pings did not each leave one
        // open.
        assertTrue(openFiles() - before < 10, "${openFiles() - before} more open files after 10 pings")
    }

    @Test
    fun `a terminal that doesn't take the connection within ten seconds gives FAILED_TO_CONNECT and is demoted`() = runBlocking {
        // Nothing accepts, so once the backlog is full a further connect waits.
        val server = ServerSocket(NTT_PORTS.first(), 1, InetAddress.getByName("127.0.0.4"))
        // Connects with a 500 ms limit until one attempt fails; the connected sockets fill the
        // backlog of 1 and are kept open, so the next connect has to wait.
        val queued = generateSequence { Socket().apply { runCatching { connect(server.localSocketAddress, 500) } } }
            .takeWhile { it.isConnected }.toList()
        try {
            val device = TerminalDevice("NTT00408", "127.0.0.4")
            assertEquals(ErrorCode.FAILED_TO_CONNECT, service.connectWithMutex(device, NTT_PORTS.first(), test).error?.code)
            // A connect that times out demotes the device to Int.MAX_VALUE priority.
            assertEquals(Int.MAX_VALUE, device.priority)
        } finally {
            queued.forEach { it.close() }
            server.close()
        }
    }

    @Test
    fun `a probe without a request connects and ends without an error`() = runBlocking {
        val before = NttFixture.terminal.requests.size
        val device = TerminalDevice(TID, "127.0.0.1")

        // A null request only opens and closes the connection: the result is Success, the device
        // ends DISCONNECTED, and the terminal receives nothing.
        val result = service.connectWithMutex(device, NTT_PORTS.first(), null)

        assertIs<Result.Success<*>>(result)
        assertEquals(ConnectionState.DISCONNECTED, device.state.value)
        assertEquals(before, NttFixture.terminal.requests.size)
    }
}
