/*
 * Runs BaseTerminalGateway with the TerminalBRI provider against GatewayFixture's cloud and
 * terminal. Commands are queued on the cloud, the gateway's poll picks them up and runs them, and
 * the tests read back the callbacks and logs the cloud received. Each test starts from
 * GatewayFixture.initialize plus the provider, and tearDown stops the gateway so its polling does
 * not run into the next test. The second test uses testDevicesConnection to show how devices of
 * one terminal are ordered by reachability.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.h2h.GatewayFixture.TID
import co.galnoren.terminal.h2h.GatewayFixture.await
import co.galnoren.terminal.h2h.GatewayFixture.cloud
import co.galnoren.terminal.h2h.GatewayFixture.queue
import co.galnoren.terminal.h2h.data.TerminalDevice
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The H2H job: poll the cloud for the registered terminal, run each command on its device, report. */
@Suppress("DEPRECATION")
class H2hCommandsTest {
    private val gateway = BaseTerminalGateway()

    /**
     * Callbacks are matched to a command by command_id, because the cloud records the callbacks of
     * all commands in one list.
     */
    private fun callbacksOf(command: JsonObject) =
        cloud.received("callbacks").filter { it.payload?.jsonObject?.get("command_id") == command["command_id"] }

    private fun JsonObject.action() = this["action"]?.jsonPrimitive?.content

    @BeforeTest
    fun setUp() {
        GatewayFixture.initialize()
        gateway.addProvider(TerminalBRI)
    }

    @AfterTest
    fun tearDown() = gateway.stop()

    @Test
    fun `the registered terminal's queued commands run once each on its device and their results reach the cloud`() {
        gateway.registerDevices(listOf(TerminalDevice(TID, "127.0.0.1")))
        val pay = queue(TID, "PAY", """{"request_amount":25000,"payment_methods":["INSERT_CARD"]}""", TerminalBRI.createOrderID())
        await("the payment's callback") { callbacksOf(pay).isNotEmpty() }
        assertTrue(gateway.isServiceActive().value)
        // The trace_number from the payment's callback ties the receipt and the void below to the
        // transaction that payment created.
        val trace = callbacksOf(pay).single().payload!!.jsonObject["trace_number"]!!.jsonPrimitive.content
        val others = listOf(
            queue(TID, "PRINT_RECEIPT", """{"transaction_id":"$trace","payment_method":"INSERT_CARD"}"""),
            queue(TID, "VOID", """{"transaction_id":"$trace","payment_method":"INSERT_CARD"}"""),
            queue(TID, "SETTLE", "{}"),
        )
        await("the other callbacks", 30_000) { others.all { callbacksOf(it).isNotEmpty() } }
        // Waiting past one more poll lets the single() calls below catch any command that ran a
        // second time.
        Thread.sleep(1_200) // one more poll: nothing runs again

        val actions = (listOf(pay) + others).map { command -> callbacksOf(command).single().payload!!.jsonObject.action() }
        // Action names follow queue order: PAY gives Sale, PRINT_RECEIPT gives Reprint Any, VOID
        // gives Void and SETTLE gives Settlement.
        assertEquals(listOf("Sale", "Reprint Any", "Void", "Settlement"), actions)
        val logged = cloud.received("logs").filter { it.terminalId == TID }.map { it.payload!!.jsonObject.action() }
        assertTrue(logged.containsAll(actions), "logs: $logged")
    }

    @Test
    fun `testDevicesConnection puts an unreachable device last, and a command runs on the reachable one`() = runBlocking {
        val unreachable = TerminalDevice(TID, "127.0.0.2")
        val reachable = TerminalDevice(TID, "127.0.0.1")
        // With restart = false, both devices of the same terminal are registered without starting
        // the poll, so only the direct calls below use them.
        gateway.registerDevices(listOf(unreachable, reachable), restart = false)

        gateway.testDevicesConnection()
        // The unreachable device is marked UNREACHABLE and gets Int.MAX_VALUE as its priority,
        // which places it after the reachable one at 0.
        assertEquals(ConnectionState.UNREACHABLE to Int.MAX_VALUE, unreachable.state.value to unreachable.priority)
        assertTrue(reachable.state.value != ConnectionState.UNREACHABLE)
        assertEquals(0, reachable.priority)

        val settle = Command(terminalId = TID, commandId = TerminalBRI.createOrderID(), type = CommandType.SETTLE, provider = "BRI", rawPayload = JsonObject(emptyMap()))
        // A command built by hand is run directly with execute rather than through the cloud
        // queue.
        val result = gateway.execute(settle, false) {}
        // The terminal answered (with or without a batch to settle): no FAILED_TO_CONNECT.
        assertNotEquals(ErrorCode.FAILED_TO_CONNECT, result.error?.code)
        assertEquals(TID, result.data?.terminalId)
        assertEquals(0, reachable.priority)
    }
}
