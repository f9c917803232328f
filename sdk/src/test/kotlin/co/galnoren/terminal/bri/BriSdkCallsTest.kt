/*
 * Calls TerminalBRI's listener-based SDK methods, each wrapped by BriStandIns.call, which returns
 * the listener's data and error as a pair. setUp initializes the stubs and sets the terminal
 * device before each test, and several of the calls take no device argument. Within a test, the
 * calls form one chain: later calls reuse the terminalReference, orderId or whole result of
 * earlier ones, so their order matters.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.InstallmentIntentParametersBuilder
import co.galnoren.terminal.bri.data.PaymentIntentParametersBuilder
import co.galnoren.terminal.core.base.ResultListener
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** BRI's public SDK calls, each run once against the stand-in terminal. */
class BriSdkCallsTest {
    private val device = BriStandIns.device()

    @BeforeTest
    fun setUp() {
        BriStandIns.initialize()
        TerminalBRI.setTerminalDevice(device)
    }

    @Test
    fun `card sale, receipt, void, installment and settlement`() = runBlocking {
        val (paid, payError) = BriStandIns.call {
            TerminalBRI.paymentIntent(PaymentIntentParametersBuilder(25_000, BRIPaymentMethod.INSERT_CARD).build(), device, false, it)
        }
        assertNull(payError)
        // paymentMethod comes back as the generic CARD, and the successful payment is kept as
        // TerminalBRI.latestPayment.
        assertEquals(Status.SUCCESS, paid!!.status)
        assertEquals(25_000.0, paid.amount)
        assertEquals("CARD", paid.paymentMethod)
        assertEquals(paid, TerminalBRI.latestPayment)

        val (receipt, receiptError) = BriStandIns.call { TerminalBRI.printReceiptIntent(paid, false, it) }
        assertNull(receiptError)
        assertEquals(paid.terminalReference, receipt!!.terminalReference)

        val (voided, voidError) = BriStandIns.call { TerminalBRI.cancelPaymentIntent(paid, false, it) }
        assertNull(voidError)
        assertEquals(Status.SUCCESS, voided!!.status)
        assertEquals(paid.orderId, voided.orderId)

        // A second void of the same card sale fails as VOID_FAILED, not as success.
        val (_, againError) = BriStandIns.call { TerminalBRI.cancelPaymentIntent(paid, false, it) }
        assertEquals(ErrorCode.VOID_FAILED, againError?.code)

        val (installment, installmentError) = BriStandIns.call {
            // The builder arguments are passed as shown, and only the amount is checked in the
            // result.
            TerminalBRI.doInstallment(InstallmentIntentParametersBuilder("3", "6", 30_000).build(), false, it)
        }
        assertNull(installmentError)
        assertEquals(30_000.0, installment!!.amount)

        // Passing a method instead of a result reprints the last receipt for that method. That
        // receipt is now the installment's, not the voided sale's.
        val (last, lastError) = BriStandIns.call { TerminalBRI.printReceiptIntent(BRIPaymentMethod.INSERT_CARD, false, it) }
        assertNull(lastError)
        assertEquals(installment.terminalReference, last!!.terminalReference)

        val (settled, settleError) = BriStandIns.call { TerminalBRI.settlementIntent(BRIPaymentMethod.INSERT_CARD, false, it) }
        assertNull(settleError)
        assertEquals(Status.SUCCESS, settled!!.status)
    }

    @Test
    fun `contactless sale and the reprint of the last contactless receipt`() = runBlocking {
        val (paid, payError) = BriStandIns.call {
            TerminalBRI.paymentIntent(PaymentIntentParametersBuilder(18_000, BRIPaymentMethod.CONTACTLESS).build(), device, false, it)
        }
        assertNull(payError)
        val (last, lastError) = BriStandIns.call { TerminalBRI.printReceiptIntent(BRIPaymentMethod.CONTACTLESS, false, it) }
        assertNull(lastError)
        assertEquals(paid!!.terminalReference, last!!.terminalReference)
    }

    @Test
    fun `QRIS sale, status checks, receipt and refund`() = runBlocking {
        val (paid, payError) = BriStandIns.call {
            TerminalBRI.paymentIntent(PaymentIntentParametersBuilder(12_500, BRIPaymentMethod.QRIS).build(), device, false, it)
        }
        assertNull(payError)
        assertEquals("QR", paid!!.paymentMethod)
        // A QRIS reference holds two pieces separated by |. Destructuring throws if the split
        // yields fewer than two pieces.
        val (referenceId, referenceNumber) = paid.terminalReference!!.split("|")

        val (byOrder, orderError) = BriStandIns.call { TerminalBRI.checkStatus(paid.orderId!!, false, it) }
        assertNull(orderError)
        assertEquals(paid.terminalReference, byOrder!!.terminalReference)

        // The status check by QRIS reference takes the second piece, while doRefund below takes
        // the first.
        val (byReference, referenceError) = BriStandIns.call { TerminalBRI.checkStatusQris(referenceNumber, false, it) }
        assertNull(referenceError)
        assertEquals(Status.SUCCESS, byReference!!.status)

        val (receipt, receiptError) = BriStandIns.call { TerminalBRI.printReceiptIntent(paid, false, it) }
        assertNull(receiptError)
        assertEquals(paid.orderId, receipt!!.orderId)

        val (refunded, refundError) = BriStandIns.call { TerminalBRI.doRefund(referenceId, false, it) }
        assertNull(refundError)
        assertEquals(Status.SUCCESS, refunded!!.status)

        // Once the sale is refunded, cancelling the QRIS payment reports REFUNDED.
        val (_, againError) = BriStandIns.call { TerminalBRI.cancelPaymentIntent(paid, false, it) }
        assertEquals(ErrorCode.REFUNDED, againError?.code)
    }

    @Test
    fun `sale completion without a card verification on the terminal is not found`() = runBlocking {
        val (_, error) = BriStandIns.call { callback ->
            TerminalBRI.collectPaymentMethod(TerminalBRI.createOrderID(), 10_000, "000009|654321", device, false, object : ResultListener {
                override fun invoke(data: TerminalResult?, error: ErrorData?) = callback(data, error)
            })
        }
        assertNotNull(error)
        assertEquals(ErrorCode.DATA_NOT_FOUND, error.code)
        assertTrue(error.message.orEmpty().contains("Approval"))
    }
}
