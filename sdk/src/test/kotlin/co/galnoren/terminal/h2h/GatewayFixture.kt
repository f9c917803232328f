package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.bri.BriStandIns
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn.Companion.INTEGRATION
import java.nio.file.Files
import kotlin.test.fail
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The cloud API stand-in on a free port (it knows only [TID] and [OTHER_TID]), started once, and
 * the BRI stand-in terminal on 127.0.0.1 at its port (the one the BRI tests start, so one test run
 * binds it once); [initialize] points TerminalApp at this cloud stand-in with the key and a fresh
 * transaction store.
 */
object GatewayFixture {
    const val TEST_KEY = "gateway-test-key"
    const val TID = BriStandIns.TID
    const val OTHER_TID = "BRI00002"

    val cloud: CloudApiStandIn by lazy {
        CloudApiStandIn(CloudApiConfig(port = 0, testKey = TEST_KEY, liveKey = "gateway-live-key", terminalIds = setOf(TID, OTHER_TID)))
            .start().also { Runtime.getRuntime().addShutdownHook(Thread { it.stop() }) }
    }

    fun initialize(key: String = TEST_KEY) {
        // When another test run on this machine holds the port, its BRI stand-in (same key) answers.
        runCatching { BriStandIns.terminal }
        System.setProperty("galnoren.api.integration", cloud.baseUrl(INTEGRATION))
        System.setProperty("galnoren.data.dir", Files.createTempDirectory("galnoren-gateway").toString())
        TerminalApp.initialize(key, TerminalMode.INTEGRATION, AppInformation("1.9.0", "co.galnoren.terminal.gateway.test", "Gateway test"))
    }

    /** Queues a command for the integration mode on the cloud stand-in and returns it as it will be sent. */
    fun queue(terminalId: String, type: String, payload: String, orderId: String? = null): JsonObject =
        cloud.queue(
            INTEGRATION,
            Json.parseToJsonElement(
                """{"terminal_id":"$terminalId","type":"$type","provider":"BRI","payload":$payload""" +
                    (orderId?.let { ""","order_id":"$it"""" } ?: "") + "}"
            ).jsonObject
        )

    /** Waits (bounded) until [condition] holds. */
    fun await(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }
}
