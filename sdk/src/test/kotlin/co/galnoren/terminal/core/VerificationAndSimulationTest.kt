/*
 * Checks that an action run through CloudFixture.run is verified with the cloud first and reaches
 * the terminal only when the key is accepted. It also checks that in simulation mode the result is
 * built from the cloud's answer without touching the terminal. Each test calls
 * CloudFixture.initialize first, which sets the key and the mode. It then inspects what standIn
 * received and how many times the LoopbackOperation's loopback was called.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.CloudFixture.run
import co.galnoren.terminal.core.CloudFixture.standIn
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.TerminalMode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** Verification before a user action, and simulation in test mode, against the cloud API stand-in. */
class VerificationAndSimulationTest {
    /**
     * One device is shared by all three tests, and its serial T-VERIFY is what the verify payload
     * and the recorded terminal id are checked against.
     */
    private val device = TerminalDevice.create("T-VERIFY", "127.0.0.1", "LOOPBACK")

    @Test
    fun `an action runs after the cloud allows it with the right key`() = runBlocking<Unit> {
        CloudFixture.initialize()
        val operation = LoopbackOperation()
        val result = run(operation, TestAction(TestKind.SALE, "ORD-V1", 12_500.0), device)

        assertIs<Result.Success<*>>(result)
        assertEquals(Status.SUCCESS, result.data?.status)
        // Exactly one loopback call shows the action reached the terminal once, and only after
        // verification passed.
        assertEquals(1, operation.loopback.calls.get())
        val verify = standIn.received("verify").last()
        // For a sale the verify payload carries the device serial, the payment method CARD and the
        // amount unchanged, so 12 500.0 in gives 12 500.0 in the request.
        assertEquals(
            JsonObject(mapOf("serial_number" to JsonPrimitive("T-VERIFY"), "payment_method" to JsonPrimitive("CARD"),
                "amount" to JsonPrimitive(12_500.0))),
            verify.payload
        )
        assertEquals("T-VERIFY", verify.terminalId)
    }

    @Test
    fun `a wrong key gives AUTHENTICATION_FAILED and the terminal is not reached`() = runBlocking<Unit> {
        CloudFixture.initialize(key = "not-the-key")
        val operation = LoopbackOperation()
        val result = run(operation, TestAction(TestKind.SALE, "ORD-V2", 12_500.0), device)

        assertEquals(ErrorCode.AUTHENTICATION_FAILED, result.error?.code)
        assertEquals("invalid API key", result.error?.message)
        // Zero loopback calls show the rejected key stopped the action before the terminal, and
        // the device is not left locked afterwards.
        assertEquals(0, operation.loopback.calls.get())
        assertEquals(false, operation.isLocked(device))
    }

    @Test
    fun `simulation in test mode returns what the cloud computed`() = runBlocking<Unit> {
        CloudFixture.initialize(TerminalMode.INTEGRATION)
        val operation = LoopbackOperation()
        val result = run(operation, TestAction(TestKind.SALE, "ORD-S1", 30_000.0), device, simulation = true)

        // The expected reference and date are read from the cloud's recorded answer because they
        // are generated there and are not known in advance.
        val answer = standIn.received("simulation").last().answer!!.jsonObject
        assertEquals(Status.SUCCESS, result.data?.status)
        assertEquals("ORD-S1", result.data?.orderId)
        assertEquals("IDR", result.data?.currency)
        assertEquals(30_000.0, result.data?.amount)
        assertEquals(answer["terminal_reference"]!!.jsonPrimitive.content, result.data?.terminalReference)
        assertEquals(answer["transaction_date"]!!.jsonPrimitive.content, result.data?.transactionDate)
        // The terminal was not called, so every field above came from the cloud.
        assertEquals(0, operation.loopback.calls.get())

        // An amount the cloud declines comes back as the cloud's error code and message.
        val declined = run(operation, TestAction(TestKind.SALE, "ORD-S2", 30_051.0), device, simulation = true)
        assertEquals(ErrorCode.DECLINED_BY_ISSUER, declined.error?.code)
        assertEquals("declined by issuer", declined.error?.message)
    }
}
