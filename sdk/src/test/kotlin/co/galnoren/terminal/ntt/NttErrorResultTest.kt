/*
 * Checks how NTT replies that are not approvals become errors. It covers NttExecuteTest's execute
 * path, the SDK's callback calls, and mapping response codes directly with
 * NTTTerminalResult.toErrorCode. The fixture is initialized once for the whole class.
 */
package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.ntt.NttExecuteTest.Companion.command
import co.galnoren.terminal.ntt.NttExecuteTest.Companion.execute
import co.galnoren.terminal.ntt.NttFixture.call
import co.galnoren.terminal.ntt.NttFixture.device
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.data.PaymentIntentParametersBuilder
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** A terminal reply whose response_code is not "00" gives the error the code maps to, with the reply as data. */
class NttErrorResultTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = NttFixture.initialize()
    }

    @Test
    fun `a void of a sale the terminal never approved gives DATA_NOT_FOUND`() {
        // CARD|999999 names a transaction the terminal never approved; the result is an Error that
        // still carries a FAILED TerminalResult as data.
        val result = execute(command(CommandType.VOID, """{"transaction_id": "CARD|999999", "payment_method": "CARD"}""", "GW-NF-1", "PR-NF-1"))

        assertIs<Result.Error<*>>(result)
        assertEquals(ErrorCode.DATA_NOT_FOUND, result.error!!.code)
        assertEquals("TRANSACTION NOT FOUND", result.error!!.message)
        assertEquals(Status.FAILED, result.data!!.status)
    }

    @Test
    @Suppress("DEPRECATION")
    fun `a second void of one sale gives VOID_FAILED through the SDK call`() {
        TerminalNTT.setTerminalDevice(device)
        // call turns the callback API into a returned pair of result and error; the sale only sets
        // up the voids, and its error is ignored.
        val (sale, _) = call { TerminalNTT.paymentIntent(PaymentIntentParametersBuilder("ERR-VOID-1", 10.0).build(), device, false, it) }
        // The first void passes the sale result itself.
        call { TerminalNTT.cancelPaymentIntent(sale!!, false, it) }

        // This overload names the sale by order id, terminal reference and payment method instead
        // of by the result object.
        val (result, error) = call { TerminalNTT.cancelPaymentIntent("ERR-VOID-1", sale!!.terminalReference!!, NTTPaymentMethod.CARD, false, it) }

        assertEquals(ErrorCode.VOID_FAILED, error!!.code)
        assertEquals(Status.FAILED, result!!.status)
    }

    @Test
    @Suppress("DEPRECATION")
    fun `response codes map to their error codes`() {
        fun code(responseCode: String?) = NTTTerminalResult(responseCode = responseCode).toErrorCode()

        // 00 gives no error, and both an unlisted code and null fall to UNKNOWN_ERROR.
        assertNull(code("00"))
        assertEquals(ErrorCode.CANCELLED, code("UC"))
        assertEquals(ErrorCode.TIMEOUT, code("TO"))
        assertEquals(ErrorCode.INSUFFICIENT_FUNDS, code("51"))
        assertEquals(ErrorCode.DECLINED_BY_ISSUER, code("31"))
        assertEquals(ErrorCode.DATA_NOT_FOUND, code("NE"))
        assertEquals(ErrorCode.INVALID_REQUEST, code("13"))
        assertEquals(ErrorCode.RECONCILE_ERROR, code("95"))
        assertEquals(ErrorCode.UNKNOWN_ERROR, code("X1"))
        assertEquals(ErrorCode.UNKNOWN_ERROR, code(null))
        // A code that maps to an error also makes the converted result FAILED.
        assertEquals(Status.FAILED, NTTTerminalResult(responseCode = "51").toTerminalResult().status)
    }
}
