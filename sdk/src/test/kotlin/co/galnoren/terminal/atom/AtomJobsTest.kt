package co.galnoren.terminal.atom

import co.galnoren.terminal.atom.AtomFixture.command
import co.galnoren.terminal.atom.AtomFixture.run
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Atom's jobs, each from a cloud command through the provider's execute against the stand-in terminal (TCP, JSON lines). */
class AtomJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = AtomFixture.initialize()
    }

    private fun pay(orderId: String, amount: Int, method: String = "CARD") =
        run(command(CommandType.PAY, """{"request_amount": $amount, "payment_methods": ["$method"]}""", orderId))

    @Test
    fun `pay is approved with its amount and a terminal reference, stored and sent back to the cloud`() {
        val result = pay("ATOM-PAY-1", 150000)

        assertIs<Result.Success<*>>(result)
        val data = result.data!!
        assertEquals(Status.SUCCESS, data.status)
        assertEquals("ATOM-PAY-1", data.orderId)
        assertEquals(150000.0, data.amount)
        assertEquals("VND", data.currency)
        assertTrue(data.terminalReference!!.matches(Regex("\\d{6}")), data.terminalReference)
        val stored = AtomFixture.callback("ATOM-PAY-1")!!
        assertEquals("SALE", stored["tranxType"]!!.jsonPrimitive.content)
        assertEquals(data.terminalReference, stored["Response"]!!.jsonObject["invoiceNo"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a QR pay command is sent as KEY_PAYMENT_QR`() {
        val result = pay("ATOM-QR-1", 20000, "QR")

        assertEquals(Status.SUCCESS, result!!.data!!.status)
        assertEquals("KEY_PAYMENT_QR", AtomFixture.callback("ATOM-QR-1")!!["tranxType"]!!.jsonPrimitive.content)
    }

    @Test
    fun `void cancels the sale named by the last piece of the transaction id`() {
        val sale = pay("ATOM-VOID-1", 50000)!!.data!!

        val result = run(command(CommandType.VOID, """{"transaction_id": "CARD|${sale.terminalReference}"}""", "ATOM-VOID-1"))

        assertIs<Result.Success<*>>(result)
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals(sale.terminalReference, result.data.terminalReference)
        assertEquals(50000.0, result.data.amount)
        assertEquals("VOID", AtomFixture.callback("ATOM-VOID-1")!!["tranxType"]!!.jsonPrimitive.content)
    }

    @Test
    fun `print receipt prints the transaction named, or the last one without a transaction id`() {
        val first = pay("ATOM-PRN-1", 11000)!!.data!!
        val last = pay("ATOM-PRN-2", 12000)!!.data!!

        val named = run(command(CommandType.PRINT_RECEIPT, """{"transaction_id": "${first.terminalReference}"}"""))
        val lastOne = run(command(CommandType.PRINT_RECEIPT, "{}"))

        assertEquals(Status.SUCCESS, named!!.data!!.status)
        assertEquals(first.terminalReference, named.data!!.terminalReference)
        assertEquals(Status.SUCCESS, lastOne!!.data!!.status)
        assertEquals(last.terminalReference, lastOne.data!!.terminalReference)
    }

    @Test
    fun `settlement totals the open batch, and an empty batch maps to DATA_NOT_FOUND`() {
        pay("ATOM-SET-1", 30000)

        val settled = run(command(CommandType.SETTLE, "{}"))
        val again = run(command(CommandType.SETTLE, "{}"))

        assertIs<Result.Success<*>>(settled)
        assertEquals(Status.SUCCESS, settled.data!!.status)
        assertNotNull(settled.data.amount)
        assertIs<Result.Error<*>>(again)
        assertEquals(ErrorCode.DATA_NOT_FOUND, again.error!!.code)
        assertEquals(Status.FAILED, again.data!!.status)
    }

    @Test
    fun `error replies map through AtomErrorCode`() {
        val badAmount = pay("ATOM-ERR-1", 0)
        val sale = pay("ATOM-ERR-2", 1000)!!.data!!
        run(command(CommandType.VOID, """{"transaction_id": "${sale.terminalReference}"}"""))
        val voidTwice = run(command(CommandType.VOID, """{"transaction_id": "${sale.terminalReference}"}"""))
        val unknownInvoice = run(command(CommandType.VOID, """{"transaction_id": "999999"}"""))

        assertEquals(ErrorCode.INVALID_REQUEST, badAmount!!.error!!.code)
        assertEquals(ErrorCode.TRANSACTION_FAILED, voidTwice!!.error!!.code)
        assertEquals(ErrorCode.INVALID_REQUEST, unknownInvoice!!.error!!.code)
        assertEquals(Status.FAILED, unknownInvoice.data!!.status)
    }

    @Test
    fun `commands the provider builds no action for send nothing`() {
        assertNull(pay("ATOM-NONE-1", 1000, "BRIZZI"))
        assertNull(run(command(CommandType.VOID, "{}")))
    }
}
