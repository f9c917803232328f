package co.galnoren.terminal.ntt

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
import kotlin.test.assertFalse
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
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

        fun command(type: CommandType, payload: String, orderId: String? = null, paymentRequestId: String? = null) =
            Command(TID, orderId = orderId, paymentRequestId = paymentRequestId, type = type, rawPayload = xenJson.parseToJsonElement(payload))

        fun execute(command: Command): Result<TerminalResult>? = runBlocking {
            TerminalNTT.execute(TerminalNTT.toActionPayload(command, command.data), command, device, false)
        }

        fun synced(kind: String, paymentRequestId: String) = cloud.received(kind).any { paymentRequestId in it.body.toString() }
    }

    @Test
    fun `pay by card is approved, stored and sent back as a callback`() {
        val result = execute(command(CommandType.PAY, """{"request_amount": 250.0, "payment_methods": ["CARD"]}""", "GW-CARD-1", "PR-CARD-1"))

        assertIs<Result.Success<TerminalResult>>(result)
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals(250.0, result.data!!.amount)
        assertTrue("<trade_type>CARD</trade_type>" in lastRequest && "<pos_ref_no>GW-CARD-1</pos_ref_no>" in lastRequest)
        val stored = TerminalNTT.transactionRecords(listOf(NTTTransactionType.SALE))!!
        assertTrue(stored.any { it.orderId == "GW-CARD-1" && it.terminalReference == result.data!!.terminalReference })
        NttFixture.await("the callback of PR-CARD-1") { synced("callbacks", "PR-CARD-1") }
    }

    @Test
    fun `pay by QR and then void it`() {
        val sale = execute(command(CommandType.PAY, """{"request_amount": 99.5, "payment_methods": ["THAIQRCODE"]}""", "GW-QR-1", "PR-QR-1"))
        assertEquals(Status.SUCCESS, sale!!.data!!.status)
        assertTrue("<trade_type>THAIQRCODE</trade_type>" in lastRequest)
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
}
