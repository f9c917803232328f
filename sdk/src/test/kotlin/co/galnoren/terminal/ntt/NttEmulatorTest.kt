/*
 * Drives TerminalNTT.fakeGenerator directly with request maps shaped like those sent to a terminal
 * and checks its replies. It covers an approved card sale, errors chosen by amount from
 * TransactionFakeCode, and a settlement demand after repeated sales. runTest runs the emulator's
 * delays on the virtual clock.
 */
package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.ntt.emulated.TransactionFakeCode
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/** The emulated NTT EDC ([TerminalNTT.fakeGenerator]); its 5-20 s delays pass in virtual time. */
class NttEmulatorTest {
    /**
     * pos_ref_no is fixed at EMU-1 and is echoed back in the reply, while the type, amount and
     * trade type vary per call.
     */
    private fun request(type: String, amount: Double, tradeType: String = "CARD") = mapOf(
        "transaction_type" to JsonPrimitive(type),
        "pos_ref_no" to JsonPrimitive("EMU-1"),
        "amount" to JsonPrimitive(amount),
        "trade_type" to JsonPrimitive(tradeType),
    )

    private fun JsonElement.field(key: String) = jsonObject[key]?.jsonPrimitive?.contentOrNull

    @Test
    fun `an emulated card sale is approved with card details`() = runTest {
        val result = TerminalNTT.fakeGenerator.generate("NTT00009", "127.0.0.1", request("SALE", 150.0))!!

        assertIs<Result.Success<JsonElement>>(result)
        val reply = result.data!!
        assertEquals("00", reply.field("response_code"))
        assertEquals("EMU-1", reply.field("pos_ref_no"))
        assertEquals("NTT00009", reply.field("terminal_id"))
        assertEquals("VISA", reply.field("card_type"))
        // toTerminalResult reads the amount back out of the reply, so 150.0 in gives 150.0.
        assertEquals(TerminalNTT.toTerminalResult(null, reply)!!.amount, 150.0)
    }

    @Test
    fun `the fake-code table picks the error by amount`() = runTest {
        // Returns the error code of the reply, or null when the reply carries no error, which is
        // how an approved request shows.
        suspend fun error(amount: Number, type: String = "SALE") =
            TerminalNTT.fakeGenerator.generate("NTT00009", "127.0.0.1", request(type, amount.toDouble()))!!.error?.code

        // Each amount is taken from the table itself, so the test holds whatever those amounts
        // are.
        assertEquals(ErrorCode.TIMEOUT, error(TransactionFakeCode.TIMEOUT.amount!!))
        assertEquals(ErrorCode.TERMINAL_BUSY, error(TransactionFakeCode.TERMINAL_BUSY.amount!!))
        assertEquals(ErrorCode.TID_NOT_MATCH, error(TransactionFakeCode.TID_NOT_MATCH.amount!!))
        assertEquals(ErrorCode.RECONCILE_ERROR, error(TransactionFakeCode.NEED_DO_SETTLEMENT.amount!!))
        // NEED_DO_SETTLEMENT is for sales only; a pre-authorisation of that amount is approved.
        assertNull(error(TransactionFakeCode.NEED_DO_SETTLEMENT.amount!!, "PREAUTH"))
    }

    @Test
    fun `after six approved sales the next sale asks for a settlement`() = runTest {
        // The count is the emulator's own, shared with the other cases, so at most seven sales bring it.
        var settlement = false
        // The first RECONCILE_ERROR sets the flag, and the check is skipped from then on so a
        // later reply cannot clear it.
        repeat(7) {
            if (!settlement) {
                settlement = TerminalNTT.fakeGenerator.generate("NTT00009", "127.0.0.1", request("SALE", 150.0))!!
                    .error?.code == ErrorCode.RECONCILE_ERROR
            }
        }
        assertTrue(settlement)
    }
}
