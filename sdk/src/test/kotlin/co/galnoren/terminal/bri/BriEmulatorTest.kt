/*
 * Runs BRI actions through the provider's fake generator rather than a networked terminal. emulate
 * builds the request payload with prepareRequestPayload and lets the generator answer as this
 * device. A reply with data is mapped through toResult like a real one. The emulator keeps its
 * sale count across calls, and runTest's virtual time skips its delays.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * The emulated BRI terminal (FakeResponseGenerator) as the provider hands it its request payload;
 * its answers read back through the provider like the terminal's. Virtual time skips its delays.
 */
class BriEmulatorTest {
    private val device = BriStandIns.device()

    private suspend fun emulate(action: Action): Result<TerminalResult> {
        val answer = TerminalBRI.getFakeGenerator().generate(device.id, device.ipAddress, TerminalBRI.prepareRequestPayload(action))!!
        // map { null } keeps the reply's error while retyping the result as
        // Result<TerminalResult>, for replies that carry no data.
        return answer.data?.let { TerminalBRI.toResult(device, it)!! } ?: answer.map { null }
    }

    @Test
    fun `emulated sales are approved until a settlement is needed, and settlement empties the count`() = runTest {
        // Settling first empties the count, so sales from earlier calls do not count toward the
        // settlement limit.
        emulate(BRIAction.Settlement())
        val orderId = TerminalBRI.createOrderID()
        val sale = emulate(BRIAction.Sale(orderId, 15_000, BRIPaymentMethod.INSERT_CARD))
        assertNull(sale.error)
        assertEquals(Status.SUCCESS, sale.data!!.status)
        assertEquals(orderId, sale.data!!.orderId)
        assertEquals(15_000.0, sale.data!!.amount)

        val qris = emulate(BRIAction.Sale(TerminalBRI.createOrderID(), 7_000, BRIPaymentMethod.QRIS))
        assertEquals("QR", qris.data!!.paymentMethod)
        assertEquals(Status.SUCCESS, qris.data!!.status)

        // These four contactless sales, added to the two above, bring the count to the point where
        // the next sale is refused with NEED_DO_SETTLEMENT.
        repeat(4) { emulate(BRIAction.Contactless(TerminalBRI.createOrderID(), 1_000)) }
        assertEquals(ErrorCode.NEED_DO_SETTLEMENT, emulate(BRIAction.Sale(TerminalBRI.createOrderID(), 1_000)).error?.code)

        assertEquals(Status.SUCCESS, emulate(BRIAction.Settlement()).data!!.status)
        // Settling again right away finds nothing to settle and is FAILED. This shows the previous
        // settlement emptied the count.
        assertEquals(Status.FAILED, emulate(BRIAction.Settlement()).data!!.status)
    }

    @Test
    fun `the fake-code table picks the terminal's errors by amount and trace number`() = runTest {
        // Each amount here, and the void's trace 999_999, is chosen so the fake-code table returns
        // one specific error, as each assertion states. The QRIS case needs its method, because
        // the same kind of amount yields PAYMENT_UNPAID only for QRIS.
        assertEquals(ErrorCode.WRONG_PIN, emulate(BRIAction.Sale(TerminalBRI.createOrderID(), 10_055)).error?.code)
        assertEquals(ErrorCode.TIMEOUT, emulate(BRIAction.Sale(TerminalBRI.createOrderID(), 10_408)).error?.code)
        assertEquals(ErrorCode.TERMINAL_BUSY, emulate(BRIAction.Sale(TerminalBRI.createOrderID(), 10_429)).error?.code)
        assertEquals(
            ErrorCode.PAYMENT_UNPAID,
            emulate(BRIAction.Sale(TerminalBRI.createOrderID(), 10_402, BRIPaymentMethod.QRIS)).error?.code
        )
        assertEquals(ErrorCode.VOID_FAILED, emulate(BRIAction.Void(999_999, BRIPaymentMethod.INSERT_CARD)).error?.code)
    }
}
