package co.galnoren.terminal.shc

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.shc.SHCFixture.callback
import co.galnoren.terminal.shc.SHCFixture.command
import co.galnoren.terminal.shc.SHCFixture.run
import co.galnoren.terminal.shc.service.SHCWebSocketService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * SHC's jobs, each from a cloud command through the gateway's execute (SHC added by addProvider)
 * to the stand-in terminal (HTTP POST, JSON), with the stored result sent back to the cloud.
 */
class SHCJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = SHCFixture.initialize()
    }

    /**
     * Builds a PAY command whose payload lists one payment method, CARD unless another is given.
     */
    private fun payCommand(orderId: String, amount: Double, method: String = "CARD") =
        command(CommandType.PAY, """{"request_amount": $amount, "payment_methods": ["$method"]}""", orderId)

    /** The SHC transaction type the terminal answered for [command], as the cloud got it back. */
    private fun type(command: Command) = callback(command)!!["TransactionType"]!!.jsonPrimitive.content

    @Test
    fun `pay is approved with its amount and the invoice as terminal reference, stored and sent back to the cloud`() {
        val pay = payCommand("SHC-PAY-1", 12.5)

        val result = run(pay)

        assertIs<Result.Success<*>>(result)
        val data = result.data!!
        assertEquals(Status.SUCCESS, data.status)
        assertEquals("SHC-PAY-1", data.orderId)
        assertEquals(SHCFixture.TID, data.terminalId)
        assertEquals(12.5, data.amount)
        assertEquals("MYR", data.currency)
        assertEquals("CARD", data.paymentMethod)
        // For a card sale, the terminal reference is the six-digit invoice number.
        assertTrue(data.terminalReference!!.matches(Regex("\\d{6}")), data.terminalReference)
        assertEquals("1", type(pay))
    }

    @Test
    fun `void cancels the card sale by its invoice`() {
        val sale = run(payCommand("SHC-VOID-1", 40.0)).data!!
        // The void names the sale by its invoice, taken from the sale's terminal reference.
        val void = command(CommandType.VOID, """{"transaction_id": "${sale.terminalReference}"}""")

        val result = run(void)

        assertIs<Result.Success<*>>(result)
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals(sale.terminalReference, result.data.terminalReference)
        assertEquals(40.0, result.data.amount)
        assertEquals("2", type(void))
    }

    @Test
    fun `an e-wallet pay is a type 7 sale referenced by its ref id, voided by it as type 8`() {
        val pay = payCommand("SHC-EW-1", 8.0, "QR_GRAB_PAY")
        val sale = run(pay).data!!
        // The payload gives payment_method 7, the e-wallet sale type asserted below. With it the
        // void is answered as type 8, not the card void type 2.
        val void = command(CommandType.VOID, """{"transaction_id": "${sale.terminalReference}", "payment_method": "7"}""")

        val result = run(void)

        assertEquals(Status.SUCCESS, sale.status)
        assertEquals("EWALLET", sale.paymentMethod)
        assertTrue(sale.terminalReference!!.startsWith("EW"), sale.terminalReference)
        assertEquals("7", type(pay))
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals("8", type(void))
    }

    @Test
    fun `settlement settles the card batch, or the e-wallet batch for an e-wallet payment method`() {
        run(payCommand("SHC-SET-1", 20.0))
        val card = command(CommandType.SETTLE, "{}")
        // A settle with no payment method settles the card batch, as type 3. Naming an e-wallet
        // method such as QR_BOOST settles the e-wallet batch, as type 9.
        val ewallet = command(CommandType.SETTLE, """{"payment_method": "QR_BOOST"}""")

        val cardResult = run(card)
        run(ewallet)

        assertIs<Result.Success<*>>(cardResult)
        assertEquals(Status.SUCCESS, cardResult.data!!.status)
        assertEquals("3", type(card))
        assertEquals("9", type(ewallet))
    }

    @Test
    fun `print receipt builds no action, so the gateway answers UNSUPPORTED and nothing reaches the terminal`() {
        val print = command(CommandType.PRINT_RECEIPT, """{"transaction_id": "000001"}""")

        assertEquals(ErrorCode.UNSUPPORTED, run(print).error!!.code)
        // A null callback shows that nothing was sent back to the cloud either.
        assertNull(callback(print))
    }

    @Test
    fun `the terminal's response codes map to errors`() {
        // The terminal refuses an amount of 0. The error still carries a result, whose status is
        // FAILED.
        val badAmount = run(payCommand("SHC-ERR-1", 0.0))
        // No sale has invoice 999999, so the void finds nothing.
        val unknownInvoice = run(command(CommandType.VOID, """{"transaction_id": "999999"}"""))

        assertIs<Result.Error<*>>(badAmount)
        assertEquals(ErrorCode.INVALID_REQUEST, badAmount.error!!.code)
        assertEquals(Status.FAILED, badAmount.data!!.status)
        assertEquals(ErrorCode.DATA_NOT_FOUND, unknownInvoice.error!!.code)
        assertEquals("TRANSACTION NOT FOUND", unknownInvoice.error!!.message)
    }

    /**
     * The cast gives access to connectWithMutex and clients, which the two tests below use.
     */
    private val service get() = TerminalSHC.websocketService as SHCWebSocketService

    @Test
    fun `a post that fails leaves no client open`() = runBlocking {
        val device = TerminalDevice.create("SHC00402", "127.0.0.2", "SHC")

        assertEquals(ErrorCode.FAILED_TO_CONNECT, service.connectWithMutex(device, SHC_PORTS.first(), null).error?.code)
        assertNull(service.clients[device.id])
    }

    @Test
    fun `ping of a terminal that never answers is unreachable after 30 seconds, and a cancelled ping reports nothing`() = runBlocking {
        val server = ServerSocket(SHC_PORTS.first(), 8, InetAddress.getByName("127.0.0.3"))
        // The list is synchronized because the acceptor thread may still be adding sockets when
        // the finally block reads it.
        val held = java.util.Collections.synchronizedList(mutableListOf<Socket>())
        // accept throws once the server is closed, and runCatching ends the loop quietly.
        val acceptor = thread { runCatching { while (true) held += server.accept() } }
        try {
            val device = TerminalDevice.create("SHC00403", "127.0.0.3", "SHC")
            var reported: Boolean? = null
            val cancelled = launch(Dispatchers.IO) { reported = TerminalSHC.ping(device) }
            // The ping is cancelled while it is still waiting for an answer. reported staying null
            // shows that a cancelled ping reports nothing.
            delay(500)
            cancelled.cancelAndJoin()
            assertNull(reported)
            // Left to finish, ping returns false for a terminal that holds the connection open
            // without answering.
            assertFalse(TerminalSHC.ping(device))
        } finally {
            server.close()
            // Waits at most 2 seconds for the acceptor to end, then closes every socket it
            // accepted so that none outlives the test.
            acceptor.join(2_000)
            held.forEach { it.close() }
        }
    }
}
