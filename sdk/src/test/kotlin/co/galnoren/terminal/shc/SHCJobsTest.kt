package co.galnoren.terminal.shc

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.shc.SHCFixture.callbacks
import co.galnoren.terminal.shc.SHCFixture.command
import co.galnoren.terminal.shc.SHCFixture.run
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** SHC's jobs, each from a cloud command through the provider's execute against the stand-in terminal (HTTP POST, JSON). */
class SHCJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = SHCFixture.initialize()
    }

    private fun pay(orderId: String, amount: Double, method: String = "CARD") =
        run(command(CommandType.PAY, """{"request_amount": $amount, "payment_methods": ["$method"]}""", orderId))

    private fun types(orderId: String) = callbacks(orderId).map { it["TransactionType"]!!.jsonPrimitive.content }

    @Test
    fun `pay is approved with its amount and the invoice as terminal reference, stored and sent back to the cloud`() {
        val result = pay("SHC-PAY-1", 12.5)

        assertIs<Result.Success<*>>(result)
        val data = result.data!!
        assertEquals(Status.SUCCESS, data.status)
        assertEquals("SHC-PAY-1", data.orderId)
        assertEquals(SHCFixture.TID, data.terminalId)
        assertEquals(12.5, data.amount)
        assertEquals("MYR", data.currency)
        assertEquals("CARD", data.paymentMethod)
        assertTrue(data.terminalReference!!.matches(Regex("\\d{6}")), data.terminalReference)
        assertEquals(listOf("1"), types("SHC-PAY-1"))
    }

    @Test
    fun `void cancels the card sale by its invoice`() {
        val sale = pay("SHC-VOID-1", 40.0)!!.data!!

        val result = run(command(CommandType.VOID, """{"transaction_id": "${sale.terminalReference}"}"""))

        assertIs<Result.Success<*>>(result)
        assertEquals(Status.SUCCESS, result.data!!.status)
        assertEquals(sale.terminalReference, result.data.terminalReference)
        assertEquals(40.0, result.data.amount)
        assertEquals(listOf("1", "2"), types("SHC-VOID-1"))
    }

    @Test
    fun `an e-wallet pay is a type 7 sale referenced by its ref id, voided by it as type 8`() {
        val sale = pay("SHC-EW-1", 8.0, "QR_GRAB_PAY")!!.data!!

        val result = run(command(CommandType.VOID, """{"transaction_id": "${sale.terminalReference}", "payment_method": "7"}"""))

        assertEquals(Status.SUCCESS, sale.status)
        assertEquals("EWALLET", sale.paymentMethod)
        assertTrue(sale.terminalReference!!.startsWith("EW"), sale.terminalReference)
        assertEquals(Status.SUCCESS, result!!.data!!.status)
        assertEquals(listOf("7", "8"), types("SHC-EW-1"))
    }

    @Test
    fun `settlement settles the card batch, or the e-wallet batch for an e-wallet payment method`() {
        pay("SHC-SET-1", 20.0)
        pay("SHC-SET-2", 5.0, "QR_BOOST")

        val card = run(command(CommandType.SETTLE, "{}"))
        val ewallet = run(command(CommandType.SETTLE, """{"payment_method": "QR_BOOST"}"""))

        assertIs<Result.Success<*>>(card)
        assertEquals(Status.SUCCESS, card.data!!.status)
        assertIs<Result.Success<*>>(ewallet)
        assertEquals(Status.SUCCESS, ewallet.data!!.status)
        assertEquals(5.0, ewallet.data.amount)
    }

    @Test
    fun `print receipt builds no action, so nothing reaches the terminal`() {
        assertNull(run(command(CommandType.PRINT_RECEIPT, """{"transaction_id": "000001"}""")))
    }

    @Test
    fun `the terminal's response codes map to errors`() {
        val badAmount = pay("SHC-ERR-1", 0.0)
        val unknownInvoice = run(command(CommandType.VOID, """{"transaction_id": "999999"}"""))

        assertIs<Result.Error<*>>(badAmount)
        assertEquals(ErrorCode.INVALID_REQUEST, badAmount.error!!.code)
        assertEquals(Status.FAILED, badAmount.data!!.status)
        assertEquals(ErrorCode.DATA_NOT_FOUND, unknownInvoice!!.error!!.code)
        assertEquals("TRANSACTION NOT FOUND", unknownInvoice.error!!.message)
    }
}
