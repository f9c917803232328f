/*
 * Measures how long BaseTerminalGateway.execute waits on a PAY command before giving
 * FAILED_TO_CONNECT, using a provider whose actions never finish. It also shows how
 * setOperationTimeout and setNumberOfAttemptPerOperation change that wait. runTest's virtual clock
 * lets each wait of minutes pass without real time, and elapsed minutes are read from
 * testScheduler. Rejected settings are collected from errorsState.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.bri.BaseTerminalBRI
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.util.ActionJob
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The operation timeouts as Command.execute reads them, on a BRI provider whose terminal never
 * answers (test helper: its actions wait until cancelled); time is the test scheduler's.
 */
@Suppress("DEPRECATION")
class H2hTimeoutTest {
    /**
     * doAction suspends until it is cancelled, so every attempt ends only when the timeout cancels
     * it; checkStatus always answers null.
     */
    private object SilentBRI : BaseTerminalBRI() {
        override suspend fun doAction(
            actionJob: ActionJob,
            payload: Action,
            device: TerminalDevice,
            orderId: String?,
            paymentRequestId: String?,
            isSimulation: Boolean,
            isSynchronize: Boolean,
        ): Result<TerminalResult> = awaitCancellation()

        override suspend fun checkStatus(
            payload: Action,
            device: TerminalDevice?,
            paymentRequestId: String?,
            isSimulation: Boolean?,
        ): Result<TerminalResult>? = null
    }

    private val gateway = BaseTerminalGateway()

    /**
     * Only the payment method varies, and it decides whether the card timeout or the QR timeout
     * applies.
     */
    private fun pay(method: String) = Command(
        terminalId = GatewayFixture.TID,
        orderId = "ORDER-$method",
        commandId = "C-$method",
        type = CommandType.PAY,
        provider = SilentBRI.terminalProvider.name,
        rawPayload = JsonObject(
            mapOf("request_amount" to JsonPrimitive(10_000), "payment_methods" to JsonArray(listOf(JsonPrimitive(method))))
        ),
    )

    @BeforeTest
    fun setUp() {
        GatewayFixture.initialize()
        gateway.addProvider(SilentBRI)
        // With restart = false the poll does not start, so only the direct execute calls reach the
        // provider.
        gateway.registerDevices(listOf(co.galnoren.terminal.h2h.data.TerminalDevice(GatewayFixture.TID, "127.0.0.1")), restart = false)
    }

    @Test
    fun `timeouts per type and for all, values below 1 rejected to the error observers`() = runTest {
        val errors = mutableListOf<ErrorData>()
        // Collecting on an unconfined dispatcher in backgroundScope records each error as soon as
        // it is emitted, and the collection is cancelled when the test ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            gateway.errorsState.collect { (_, error) -> error?.let { errors += it } }
        }
        suspend fun minutes(method: String): Long {
            val start = testScheduler.currentTime
            val result = gateway.execute(pay(method)) {}
            assertEquals(ErrorCode.FAILED_TO_CONNECT, result.error?.code)
            // Elapsed virtual time in whole minutes; for example, 300 000 ms gives 5.
            return (testScheduler.currentTime - start) / 60_000
        }
        // The defaults are 5 minutes for INSERT_CARD and 10 for QRIS.
        assertEquals(5L to 10L, minutes("INSERT_CARD") to minutes("QRIS"))

        // A value with no type sets both timeouts.
        gateway.setOperationTimeout(2)
        assertEquals(2L to 2L, minutes("INSERT_CARD") to minutes("QRIS"))

        // A value for one type overrides only that type, so the card timeout stays at 2.
        gateway.setOperationTimeout(TimeoutType.QR, 7)
        assertEquals(2L to 7L, minutes("INSERT_CARD") to minutes("QRIS"))

        gateway.setOperationTimeout(0)
        gateway.setOperationTimeout(TimeoutType.CARD, -1)
        gateway.setNumberOfAttemptPerOperation(0)
        // Values below 1 change nothing, so the timeouts stay at 2 and 7. Each rejection emits one
        // error, three in all, in call order.
        assertEquals(2L to 7L, minutes("INSERT_CARD") to minutes("QRIS"))
        assertEquals(
            listOf(
                "Operation timeout value should be more than or equal to 1",
                "Operation timeout value should be more than or equal to 1",
                "Operation attempt value should be more than or equal to 1",
            ),
            errors.map { it.message },
        )
    }
}
