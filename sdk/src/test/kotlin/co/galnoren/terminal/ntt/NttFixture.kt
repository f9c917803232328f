package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.ntt.data.TerminalDevice
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import co.galnoren.terminal.stubs.ntt.NttTerminalStandIn
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.fail

/**
 * The stand-in NTT terminal on 127.0.0.1 at NTT_PORTS.first() and the cloud API stand-in on a free port, each
 * started once; [initialize] points TerminalApp at the cloud stand-in with a fresh transaction store.
 */
object NttFixture {
    const val TEST_KEY = "ntt-test-key"
    const val TID = "NTT00001"

    val cloud: CloudApiStandIn by lazy {
        CloudApiStandIn(CloudApiConfig(port = 0, testKey = TEST_KEY, liveKey = "ntt-live-key"))
            .start().also { Runtime.getRuntime().addShutdownHook(Thread { it.stop() }) }
    }

    val terminal: NttTerminalStandIn by lazy {
        NttTerminalStandIn(NTT_PORTS.first(), terminalId = TID).start()
            .also { Runtime.getRuntime().addShutdownHook(Thread { it.close() }) }
    }

    /** The device as the program holds it: the terminal id and the EDC's IP address (this machine). */
    val device = TerminalDevice(TID, "127.0.0.1")

    fun initialize() {
        System.setProperty("galnoren.api.integration", cloud.baseUrl(CloudApiStandIn.INTEGRATION))
        System.setProperty("galnoren.api.live", cloud.baseUrl(CloudApiStandIn.LIVE))
        System.setProperty("galnoren.data.dir", Files.createTempDirectory("galnoren-ntt").toString())
        TerminalApp.initialize(TEST_KEY, TerminalMode.INTEGRATION, AppInformation("1.9.0", "co.galnoren.terminal.ntt.test", "NTT test"))
        terminal
    }

    /** Starts one SDK call and waits (bounded) for its callback. */
    fun call(start: ((TerminalResult?, ErrorData?) -> Unit) -> ActionJob): Pair<TerminalResult?, ErrorData?> {
        val answer = CompletableFuture<Pair<TerminalResult?, ErrorData?>>()
        start { data, error -> answer.complete(data to error) }
        return answer.get(20, TimeUnit.SECONDS)
    }

    /** Waits (bounded) until [condition] holds. */
    fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** The last request line the stand-in terminal received. */
    val lastRequest: String get() = terminal.requests.last()
}
