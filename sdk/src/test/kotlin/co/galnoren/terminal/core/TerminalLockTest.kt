package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.service.TerminalCommunicationService
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * An action locks its terminal while it runs; cancel stops it and frees the terminal, and release
 * frees a terminal whatever holds it.
 */
class TerminalLockTest {
    /** A terminal that never answers: each send waits until it is cancelled. */
    private class SilentTerminal : TerminalCommunicationService() {
        val sends = AtomicInteger()

        override suspend fun connect(device: TerminalDevice, port: Int, payload: Map<String, JsonElement>?): Result<JsonElement?> {
            sends.incrementAndGet()
            awaitCancellation()
        }
    }

    /** A terminal that answers the n-th send once gates[n] is opened. */
    private class GatedTerminal : TerminalCommunicationService() {
        val sends = AtomicInteger()
        val gates = List(3) { CompletableDeferred<Unit>() }

        override suspend fun connect(device: TerminalDevice, port: Int, payload: Map<String, JsonElement>?): Result<JsonElement?> {
            gates[sends.getAndIncrement()].await()
            return Result.Success(null)
        }
    }

    private val device = TerminalDevice.create("T1", "127.0.0.1", "TEST")

    @Test
    fun `sends to one terminal run one at a time`() = runBlocking {
        val transport = GatedTerminal()
        suspend fun sends(count: Int) = withTimeout(5_000) { while (transport.sends.get() < count) delay(10) }
        fun send(n: Int) = launch { transport.connectWithMutex(device, 9, mapOf("n" to JsonPrimitive(n))) }

        // The first send runs and a second waits; the second takes over once the first is answered
        val first = send(1)
        sends(1)
        val second = send(2)
        delay(100)
        transport.gates[0].complete(Unit)
        first.join()
        sends(2)

        // A third that comes now waits for the second
        val third = send(3)
        delay(100)
        assertEquals(2, transport.sends.get(), "the third send reached a busy terminal")
        transport.gates[1].complete(Unit)
        second.join()
        sends(3)
        transport.gates[2].complete(Unit)
        third.join()
    }

    @Test
    fun `lock, cancel and release a terminal`() = runBlocking {
        val transport = SilentTerminal()
        val operation = TestTerminal(transport)
        assertFalse(operation.isLocked(device))

        // A running sale holds the terminal; a second sale waits for it
        val sale = TestAction(TestKind.SALE, "order-1")
        val outcome = CompletableDeferred<Pair<TerminalResult?, ErrorData?>>()
        operation.run(sale, device) { result, error -> outcome.complete(result to error) }
        assertTrue(waitUntil { transport.sends.get() == 1 })
        assertTrue(operation.isLocked(device))

        val second = TestAction(TestKind.SALE, "order-2")
        operation.run(second, device) { _, _ -> }
        Thread.sleep(100)
        assertEquals(1, transport.sends.get(), "the second sale reached a locked terminal")

        // Cancel: the caller hears CANCELLED with the order, and the waiting sale gets the terminal
        operation.cancel(device, sale)
        val (result, error) = withTimeout(5_000) { outcome.await() }
        assertEquals(ErrorCode.CANCELLED, error?.code)
        assertEquals("order-1", result?.orderId)
        assertTrue(waitUntil { transport.sends.get() == 2 })

        // Release frees the terminal whichever action holds it
        assertEquals(true, operation.release(device))
        assertFalse(operation.isLocked(device))
        operation.cancelAll(device)

        // A terminal that never had an action has nothing to release
        assertFalse(operation.release("unknown"))
    }
}
