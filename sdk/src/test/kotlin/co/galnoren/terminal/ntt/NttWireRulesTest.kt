/*
 * Checks how TerminalNTT writes values into its requests. A trade type containing a space goes out
 * unchanged and maps back to its payment method. Amounts are formatted with exactly two decimals,
 * cut rather than rounded and never in exponent form, both in the prepared payload and in a sale
 * the terminal approves.
 */
package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.ntt.NttFixture.call
import co.galnoren.terminal.ntt.NttFixture.device
import co.galnoren.terminal.ntt.NttFixture.lastRequest
import co.galnoren.terminal.ntt.data.NTTAction
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.PaymentIntentParametersBuilder
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** What goes out on the wire: values keep their spaces, and amounts are plain digits with two truncated decimals. */
class NttWireRulesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() = NttFixture.initialize()
    }

    @Test
    fun `a trade type with a space goes out as it is`() {
        val payment = PaymentIntentParametersBuilder("WIRE-BBL-1", 42.0, NTTPaymentMethod.BBL_QRCS).showQR().build()

        val (result, error) = call { TerminalNTT.paymentIntent(payment, device, false, it) }

        assertNull(error)
        assertEquals(Status.SUCCESS, result!!.status)
        assertTrue("<trade_type>BBL QRCS</trade_type>" in lastRequest, lastRequest)
        // The method is read back from the result, so the spaced trade type must map back to
        // BBL_QRCS.
        assertEquals(NTTPaymentMethod.BBL_QRCS, NTTPaymentMethod.fromTerminalResult(result))
    }

    @Test
    fun `amounts are sent with two truncated decimals and no exponent`() {
        // Reads the amount field of the payload prepared for a sale; nothing is sent to the
        // terminal.
        fun sent(amount: Double) =
            TerminalNTT.prepareRequestPayload(NTTAction.Sale("WIRE-AMT", amount, null, null))["amount"]!!.jsonPrimitive.content

        assertEquals("12.50", sent(12.5))
        // 12.345 is cut to 12.34, not rounded to 12.35.
        assertEquals("12.34", sent(12.345))
        assertEquals("12.00", sent(12.0))
        // A Double of this size prints as 1.0E7 by default, yet the payload must carry plain
        // digits.
        assertEquals("10000000.00", sent(10_000_000.0))
        assertEquals("123456789.99", sent(123_456_789.999))
    }

    @Test
    fun `a sale of 10,000,000 is approved by the terminal`() {
        val (result, error) = call {
            TerminalNTT.paymentIntent(PaymentIntentParametersBuilder("WIRE-BIG-1", 10_000_000.0).build(), device, false, it)
        }

        assertNull(error)
        assertEquals(Status.SUCCESS, result!!.status)
        assertEquals(10_000_000.0, result.amount)
        assertTrue("<amount>10000000.00</amount>" in lastRequest, lastRequest)
    }
}
