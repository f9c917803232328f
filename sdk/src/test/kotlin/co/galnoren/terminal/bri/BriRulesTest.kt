package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.bri
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.stubs.bri.BriTerminalStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The rules the BRI jobs rest on: method names for the cloud, and a terminal with another key. */
class BriRulesTest {
    @Test
    fun `the cloud's payment method follows the request's action and method`() {
        // The cloud name depends on the action as well as the method. Contactless is its own
        // action class, not a Sale method.
        assertEquals("InsertCard", BRIAction.Sale("A", 1_000, BRIPaymentMethod.INSERT_CARD).servicePaymentMethod)
        assertEquals("Qris", BRIAction.Sale("B", 1_000, BRIPaymentMethod.QRIS).servicePaymentMethod)
        assertEquals("Brizzi", BRIAction.Sale("C", 1_000, BRIPaymentMethod.BRIZZI).servicePaymentMethod)
        assertEquals("Contactless", BRIAction.Contactless("D", 1_000).servicePaymentMethod)
    }

    @Test
    fun `payment method text maps to the generic method, and unknown text to none`() {
        // Matching ignores case, as brizzi shows. Contactless maps to CARD, and text that matches
        // nothing gives null rather than a default.
        assertEquals(GenericPaymentMethod.QR, TerminalBRI.toPaymentMethod("QRIS"))
        assertEquals(GenericPaymentMethod.BRIZZI, TerminalBRI.toPaymentMethod("brizzi"))
        assertEquals(GenericPaymentMethod.CARD, TerminalBRI.toPaymentMethod("Contactless"))
        assertNull(TerminalBRI.toPaymentMethod("cash"))
    }

    @Test
    fun `a terminal holding another key refuses the request as unauthorized`() = runBlocking {
        // initialize sets up the provider first. The second stub is started separately and is
        // stopped in finally, even when the assertion fails.
        BriStandIns.initialize()
        val other = BriTerminalStub(host = "127.0.0.4", key = "ANOTHER_KEY_1234").start()
        try {
            val device = TerminalDevice.bri("BRI-OTHER-KEY", "127.0.0.4")
            val command = Command(terminalId = device.id, commandId = "other-key", type = CommandType.SETTLE, rawPayload = buildJsonObject { })
            // A SETTLE command goes straight to execute. The key mismatch must come back as
            // INVALID_CREDENTIAL rather than as some other failure.
            val result = TerminalBRI.execute(TerminalBRI.toActionPayload(command, command.data), command, device, false)
            assertEquals(ErrorCode.INVALID_CREDENTIAL, result?.error?.code)
        } finally {
            other.stop()
        }
    }
}
