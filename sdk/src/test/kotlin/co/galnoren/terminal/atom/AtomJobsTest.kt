/*
 * Drives each Atom job end to end through the shared AtomFixture. command builds a cloud command,
 * run executes it through the gateway, and callback returns the JSON recorded for that command, or
 * null when nothing was recorded. Each test checks two things: the mapped TerminalResult, and the
 * recorded tranxType or Response fields. The fixture is initialized once for the class, so all
 * tests share one terminal and its open batch, and each test sets up the sales it depends on
 * itself.
 */
package co.galnoren.terminal.atom

import co.galnoren.terminal.atom.AtomFixture.callback
import co.galnoren.terminal.atom.AtomFixture.command
import co.galnoren.terminal.atom.AtomFixture.run
import co.galnoren.terminal.atom.data.AtomAction
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Atom's jobs, each from a cloud command through the gateway's execute (Atom added by addProvider)
 * to the stand-in terminal (TCP, JSON lines), with the stored result sent back to the cloud.
 */
class AtomJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = AtomFixture.initialize()
    }

    /**
     * Builds a PAY command with one payment method, CARD by default. Callers pass QR or a name
     * Atom lacks to reach the other branches. The amount is interpolated as is, so 0 becomes
     * request_amount 0.
     */
    private fun payCommand(orderId: String, amount: Int, method: String = "CARD") =
        command(CommandType.PAY, """{"request_amount": $amount, "payment_methods": ["$method"]}""", orderId)

    /**
     * The !! operators make a missing callback or a missing tranxType fail the test at this point,
     * instead of comparing nulls later.
     */
    private fun tranxType(command: co.galnoren.terminal.core.data.response.Command) =
        callback(command)!!["tranxType"]!!.jsonPrimitive.content

    @Test
    fun `pay is approved with its amount and a terminal reference, stored and sent back to the cloud`() {
        val pay = payCommand("ATOM-PAY-1", 150000)

        val result = run(pay)

        assertIs<Result.Success<*>>(result)
        val data = result.data!!
        assertEquals(Status.SUCCESS, data.status)
        assertEquals("ATOM-PAY-1", data.orderId)
        assertEquals(150000.0, data.amount)
        assertEquals("VND", data.currency)
        // The reference is checked by shape only, as six digits. It is then matched against the
        // invoiceNo inside the callback's Response object.
        assertTrue(data.terminalReference!!.matches(Regex("\\d{6}")), data.terminalReference)
        assertEquals("SALE", tranxType(pay))
        assertEquals(data.terminalReference, callback(pay)!!["Response"]!!.jsonObject["invoiceNo"]!!.jsonPrimitive.content)
    }

    @Test
    fun `void cancels the sale named by the last piece of the transaction id`() {
        val pay = payCommand("ATOM-VOID-1", 50000, "QR")
        val sale = run(pay).data!!
        // The transaction_id is QR|reference, and only its last piece names the sale. The QR
        // prefix must therefore not change which sale is voided.
        val void = command(CommandType.VOID, """{"transaction_id": "QR|${sale.terminalReference}"}""", "ATOM-VOID-1")

        val result = run(void)

        // A QR pay goes to the terminal as KEY_PAYMENT_QR, whereas the card pay in the first test
        // goes as SALE.
        assertEquals("KEY_PAYMENT_QR", tranxType(pay))
        assertIs<Result.Success<*>>(result)
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals(sale.terminalReference, result.data.terminalReference)
        assertEquals(50000.0, result.data.amount)
        assertEquals("VOID", tranxType(void))
    }

    @Test
    fun `print receipt prints the transaction named, or the last one without a transaction id`() {
        val sale = run(payCommand("ATOM-PRN-1", 11000)).data!!
        // A payload with a transaction_id is sent as PRNT_TRANX for that reference. The empty
        // payload on the next line falls back to PRNT_LAST_TRANX.
        val named = command(CommandType.PRINT_RECEIPT, """{"transaction_id": "${sale.terminalReference}"}""")
        val last = command(CommandType.PRINT_RECEIPT, "{}")

        val namedResult = run(named)
        val lastResult = run(last)

        assertEquals(Status.SUCCESS, namedResult.data!!.status)
        assertEquals(sale.terminalReference, namedResult.data!!.terminalReference)
        assertEquals("PRNT_TRANX", tranxType(named))
        assertEquals(Status.SUCCESS, lastResult.data!!.status)
        assertEquals("PRNT_LAST_TRANX", tranxType(last))
    }

    @Test
    fun `settlement totals the open batch, and an empty batch maps to DATA_NOT_FOUND`() {
        // This test makes its own sale first, so the batch is open whatever the earlier tests left
        // in it.
        run(payCommand("ATOM-SET-1", 30000))

        val settled = run(command(CommandType.SETTLE, "{}"))
        // The first settle closed the batch, so this one finds it empty. The result is still an
        // Error that carries data with FAILED status, not a null.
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
        // A zero amount and a transaction id matching no sale are both refused by the terminal.
        // Both replies map to INVALID_REQUEST.
        val badAmount = run(payCommand("ATOM-ERR-1", 0))
        val unknownInvoice = run(command(CommandType.VOID, """{"transaction_id": "999999"}"""))

        assertEquals(ErrorCode.INVALID_REQUEST, badAmount.error!!.code)
        assertEquals(Status.FAILED, badAmount.data!!.status)
        assertEquals(ErrorCode.INVALID_REQUEST, unknownInvoice.error!!.code)
    }

    @Test
    fun `a pay command whose payment method matches no Atom type is UNSUPPORTED and sends nothing`() {
        // BRIZZI names no Atom payment type, so the command fails as UNSUPPORTED before any
        // request is made. The null callback confirms that nothing was sent.
        val pay = payCommand("ATOM-NONE-1", 1000, "BRIZZI")

        assertEquals(ErrorCode.UNSUPPORTED, run(pay).error!!.code)
        assertEquals(null, callback(pay))
    }

    @Test
    fun `a sale's amount is read back from its request`() {
        // A pure mapping check with no terminal: the Int amount 15000 is read back from the built
        // request as the Double 15000.0.
        assertEquals(15000.0, AtomAction.Sale("ATOM-AMOUNT-1", 15000).transactionAmount)
    }
}
