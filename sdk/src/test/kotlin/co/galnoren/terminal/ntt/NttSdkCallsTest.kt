package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.ntt.NttFixture.call
import co.galnoren.terminal.ntt.NttFixture.device
import co.galnoren.terminal.ntt.NttFixture.lastRequest
import co.galnoren.terminal.ntt.data.InstallmentIntentParametersBuilder
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.PaymentIntentParametersBuilder
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** NTT's public SDK calls, each from its start against the stand-in terminal. */
class NttSdkCallsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = NttFixture.initialize()
    }

    @Test
    fun `paymentIntent approves a card sale and keeps it as the latest payment`() {
        val payment = PaymentIntentParametersBuilder("SDK-PAY-1", 120.0).build()

        val (result, error) = call { TerminalNTT.paymentIntent(payment, device, false, it) }

        assertNull(error)
        assertEquals(Status.SUCCESS, result!!.status)
        assertEquals("SDK-PAY-1", result.orderId)
        assertEquals(120.0, result.amount)
        assertEquals(NttFixture.TID, result.terminalId)
        // The reference is the payment method and a six-digit number joined by a pipe, such as
        // CARD|000123. The failure message shows the actual reference.
        assertTrue(result.terminalReference!!.matches(Regex("CARD\\|\\d{6}")), result.terminalReference)
        assertEquals(result, TerminalNTT.latestPayment)
        // lastRequest is read right after the callback, so it holds this sale's request line.
        assertTrue("<transaction_type>SALE</transaction_type>" in lastRequest)
    }

    @Test
    fun `cancelPaymentIntent voids the sale it is given`() {
        val payment = PaymentIntentParametersBuilder("SDK-VOID-1", 75.25, NTTPaymentMethod.LINEPAY).scanQR().build()
        val (sale, _) = call { TerminalNTT.paymentIntent(payment, device, false, it) }
        // cancelPaymentIntent takes no device, so the device must be set before it.
        TerminalNTT.setTerminalDevice(device)

        val (result, error) = call { TerminalNTT.cancelPaymentIntent(sale!!, false, it) }

        assertNull(error)
        assertEquals(Status.SUCCESS, result!!.status)
        assertEquals(sale!!.terminalReference, result.terminalReference)
        // The invoice is the part after the pipe: LINEPAY|000042 gives 000042. The void must carry
        // it along with the sale's trade type.
        val invoice = sale.terminalReference!!.substringAfter("|")
        assertTrue("<transaction_type>VOID</transaction_type>" in lastRequest)
        assertTrue("<invoice_no>$invoice</invoice_no>" in lastRequest && "<trade_type>LINEPAY</trade_type>" in lastRequest)
    }

    @Test
    fun `doInstallment sends a MULTIIPP sale`() {
        TerminalNTT.setTerminalDevice(device)

        val (result, error) = call {
            TerminalNTT.doInstallment(InstallmentIntentParametersBuilder("SDK-IPP-1", 36000.0).build(), false, it)
        }

        assertNull(error)
        assertEquals(Status.SUCCESS, result!!.status)
        assertEquals(36000.0, result.amount)
        assertTrue(result.terminalReference!!.startsWith("MULTIIPP|"))
        // 36000.0 goes out on the wire with two decimals, as 36000.00.
        assertTrue("<trade_type>MULTIIPP</trade_type>" in lastRequest && "<amount>36000.00</amount>" in lastRequest)
    }

    @Test
    fun `checkStatus queries the terminal for a sale it approved`() {
        val payment = PaymentIntentParametersBuilder("SDK-QRY-1", 19.99).build()
        val (sale, _) = call { TerminalNTT.paymentIntent(payment, device, false, it) }
        TerminalNTT.setTerminalDevice(device)

        val (result, error) = call {
            // The query names the sale only by order id, reference and method, so the amount
            // checked below can only come from the terminal's answer.
            TerminalNTT.checkStatus("SDK-QRY-1", sale!!.terminalReference, NTTPaymentMethod.CARD, false, it)
        }

        assertNull(error)
        assertEquals(Status.SUCCESS, result!!.status)
        assertEquals(sale!!.terminalReference, result.terminalReference)
        assertEquals(19.99, result.amount)
        assertTrue("<transaction_type>QUERY</transaction_type>" in lastRequest)
    }
}
