package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.h2h.BaseTerminalGateway
import co.galnoren.terminal.ntt.NttExecuteTest.Companion.command
import co.galnoren.terminal.ntt.NttExecuteTest.Companion.synced
import co.galnoren.terminal.ntt.NttFixture.device
import co.galnoren.terminal.ntt.NttFixture.lastRequest
import co.galnoren.terminal.ntt.data.NTTTransactionType
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Cloud commands run on an NTT terminal through the gateway's execute, as the desktop TerminalH2H (an object of
 * [BaseTerminalGateway] with nothing added) runs them: each result is stored and its callback synced.
 */
class NttThroughGatewayTest {
    /** The desktop program's TerminalH2H, which lives in the desktop module. */
    private object Gateway : BaseTerminalGateway()

    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() {
            NttFixture.initialize()
            // As the desktop program's defaultProviders does; no poll loop, the commands are run here.
            Gateway.addProvider(TerminalNTT)
            // With auto-start off nothing polls for commands, so each command reaches the gateway
            // only through run below.
            Gateway.setAutoStartService(false)
            Gateway.registerDevices(listOf(device))
        }

        /**
         * Builds the command with NttExecuteTest's helper, forces its provider to NTT and blocks
         * until execute returns. The per-command callback is empty because the test checks the
         * returned Result itself.
         */
        private fun run(type: CommandType, payload: String, orderId: String?, paymentRequestId: String): Result<TerminalResult> =
            runBlocking { Gateway.execute(command(type, payload, orderId, paymentRequestId).copy(provider = "NTT")) { } }
    }

    @Test
    fun `pay by card and by QR, void, print receipt and settle`() {
        val card = run(CommandType.PAY, """{"request_amount": 310.0, "payment_methods": ["CARD"]}""", "H2H-CARD-1", "PR-H2H-1")
        assertIs<Result.Success<TerminalResult>>(card)
        assertEquals(Status.SUCCESS, card.data!!.status)
        // Waits up to the fixture's default 10 seconds for the callback of this payment request id
        // to show as synced.
        NttFixture.await("the callback of PR-H2H-1") { synced("callbacks", "PR-H2H-1") }

        val qr = run(CommandType.PAY, """{"request_amount": 45.75, "payment_methods": ["ALIPAY+"]}""", "H2H-QR-1", "PR-H2H-2")
        assertEquals(Status.SUCCESS, qr.data!!.status)
        assertTrue("<trade_type>ALIPAY+</trade_type>" in lastRequest)
        NttFixture.await("the callback of PR-H2H-2") { synced("callbacks", "PR-H2H-2") }

        // The void names the QR sale by the terminal reference the sale returned, together with
        // its payment method.
        val reference = qr.data!!.terminalReference!!
        val void = run(CommandType.VOID, """{"transaction_id": "$reference", "payment_method": "ALIPAY+"}""", "H2H-QR-1", "PR-H2H-3")
        assertIs<Result.Success<TerminalResult>>(void)
        assertTrue("<transaction_type>VOID</transaction_type>" in lastRequest)
        NttFixture.await("the callback of PR-H2H-3") { synced("callbacks", "PR-H2H-3") }

        // The request count before the two unsupported commands; if it is unchanged afterwards,
        // neither command reached the terminal.
        val sent = NttFixture.terminal.requests.size
        val receipt = run(CommandType.PRINT_RECEIPT, """{"transaction_id": "$reference"}""", "H2H-QR-1", "PR-H2H-4")
        val settle = run(CommandType.SETTLE, """{"payment_method": "CARD"}""", null, "PR-H2H-5")
        assertEquals(ErrorCode.UNSUPPORTED, receipt.error!!.code)
        assertEquals(ErrorCode.UNSUPPORTED, settle.error!!.code)
        assertEquals(sent, NttFixture.terminal.requests.size)

        // Reads records of both SALE and VOID types. The QR order is then found whether it is kept
        // as its sale or as its void.
        val stored = TerminalNTT.transactionRecords(listOf(NTTTransactionType.SALE, NTTTransactionType.VOID))!!
        assertTrue(stored.map { it.orderId }.containsAll(listOf("H2H-CARD-1", "H2H-QR-1")))
    }
}
