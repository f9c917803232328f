/*
 * Tests BaseTerminalGateway's service lifecycle: the errors sent to observeError and the active
 * state seen through isServiceActive and observeService. It also covers stopping and restarting
 * the poll for one terminal or for all, and whether registering devices starts the service.
 * Commands are queued on GatewayFixture's cloud, and their progress is read from its store, where
 * each one is either still queued or delivered. Calling GatewayFixture.initialize again mid-test
 * changes the API key the running gateway uses.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.h2h.GatewayFixture.OTHER_TID
import co.galnoren.terminal.h2h.GatewayFixture.TID
import co.galnoren.terminal.h2h.GatewayFixture.await
import co.galnoren.terminal.h2h.GatewayFixture.cloud
import co.galnoren.terminal.h2h.GatewayFixture.queue
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn.Companion.INTEGRATION
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The service around the poll loop: its errors and state, stop and restart, auto start. */
@Suppress("DEPRECATION")
class H2hServiceTest {
    private val gateway = BaseTerminalGateway()

    /**
     * Devices are the h2h data type, not the core TerminalDevice the error observer reports, hence
     * the full name.
     */
    private fun device(id: String) = co.galnoren.terminal.h2h.data.TerminalDevice(id, "127.0.0.1")

    /**
     * delivered and queued find a command by command_id in the integration mode's lists of the
     * cloud store.
     */
    private fun delivered(command: JsonObject) = cloud.store.delivered(INTEGRATION).any { it["command_id"] == command["command_id"] }

    private fun queued(command: JsonObject) = cloud.store.queued(INTEGRATION).any { it["command_id"] == command["command_id"] }

    @BeforeTest
    fun setUp() {
        GatewayFixture.initialize()
        gateway.addProvider(TerminalBRI)
    }

    @AfterTest
    fun tearDown() = gateway.stop()

    @Test
    fun `a wrong API key and an unknown terminal id reach errorsState and observeError, the service state observeService`() {
        val errors = CopyOnWriteArrayList<Pair<TerminalDevice?, ErrorData?>>()
        val services = CopyOnWriteArrayList<Boolean>()
        gateway.observeError { device, error -> errors += device to error }
        gateway.observeService { services += it }
        GatewayFixture.initialize("not-the-test-key")
        val device = device(TID)
        gateway.registerDevices(listOf(device))

        // The key error arrives twice: once for the poll as a whole with a null device, and once
        // for the registered device.
        await("the key error") { errors.any { it.first == null && it.second?.code == ErrorCode.AUTHENTICATION_FAILED } }
        await("the key error on the device") { errors.any { it.first == device && it.second?.code == ErrorCode.AUTHENTICATION_FAILED } }
        assertTrue(gateway.isServiceActive().value)

        GatewayFixture.initialize()
        // After the key is restored, an id the cloud does not know gives AUTHENTICATION_FAILED
        // with the message invalid terminal id, reported without a device.
        gateway.registerDevices(listOf(device("UNKNOWN01")))
        await("the terminal id error") {
            errors.any { it.first == null && it.second?.code == ErrorCode.AUTHENTICATION_FAILED && it.second?.message == "invalid terminal id" }
        }

        gateway.stop()
        assertFalse(gateway.isServiceActive().value)
        await("the stopped service") { services.lastOrNull() == false }
        // The service was seen active at some point before it stopped.
        assertTrue(true in services)
    }

    @Test
    fun `stop and restart of one terminal and of all`() {
        // Each finished poll without an error reaches the observers as (null, null).
        val polls = AtomicInteger()
        gateway.observeError { device, error -> if (device == null && error == null) polls.incrementAndGet() }
        // Waits until count more polls have finished than when it was called; for example, at 3
        // polls awaitPolls(2) waits for 5.
        fun awaitPolls(count: Int) = (polls.get() + count).let { target -> await("$count polls") { polls.get() >= target } }
        val first = device(TID)
        val second = device(OTHER_TID)
        gateway.registerDevices(listOf(first, second))
        awaitPolls(1)

        gateway.stop(TID)
        await("the stopped terminal's devices") { first.state.value == ConnectionState.DISCONNECTED }
        awaitPolls(2) // a query already under way may still ask for the stopped terminal
        val forFirst = queue(TID, "SETTLE", "{}")
        val forSecond = queue(OTHER_TID, "SETTLE", "{}")
        await("the other terminal's command") { delivered(forSecond) }
        awaitPolls(1)
        // The stopped terminal's command stays queued while the other terminal's is delivered, so
        // only the stopped terminal is skipped by the poll.
        assertTrue(queued(forFirst))
        assertEquals(ConnectionState.DISCONNECTED, first.state.value)

        // Restarting TID alone is enough for its waiting command to be delivered.
        gateway.restart(TID)
        await("the restarted terminal's command") { delivered(forFirst) }

        gateway.stop()
        assertFalse(gateway.isServiceActive().value)
        Thread.sleep(300) // a query under way at the stop ends
        val afterStop = queue(TID, "SETTLE", "{}")
        // The same wait used elsewhere for one more poll: with the whole service stopped, the
        // command must still be queued after it.
        Thread.sleep(1_200)
        assertTrue(queued(afterStop))

        gateway.restart()
        await("the restarted service") { gateway.isServiceActive().value }
        await("the command after the restart") { delivered(afterStop) }
    }

    @Test
    fun `registering devices starts the service only with auto start on`() {
        gateway.setAutoStartService(false)
        gateway.registerDevices(listOf(device(TID)))
        // The short wait gives a start, if one were triggered, time to show up.
        Thread.sleep(300)
        assertFalse(gateway.isServiceActive().value)

        // Auto start is turned on here through the property, and it was turned off above through
        // setAutoStartService.
        gateway.autoStartService = true
        gateway.registerDevices(listOf(device(TID)))
        await("the service") { gateway.isServiceActive().value }
    }
}
