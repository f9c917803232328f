package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.bri
import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.stubs.bri.BriTerminalStub
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import java.net.BindException
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * The stand-in BRI terminal on 127.0.0.1:6746 (the port the provider dials) and the cloud stand-in
 * on a free port, started once per test run. [initialize] points the SDK at them (INTEGRATION mode,
 * its store in a temporary directory); the tests call it before each test, since other tests point
 * the SDK elsewhere.
 */
object BriStandIns {
    const val TID = "BRI00001"

    val cloud: CloudApiStandIn
    /** Null when 127.0.0.1:6746 is already served, e.g. by the stand-in started by hand; the tests use that one. */
    val terminal: BriTerminalStub?

    private val dataDirectory = Files.createTempDirectory("bri-test").toString()

    init {
        cloud = CloudApiStandIn(CloudApiConfig(port = 0)).start()
        terminal = try {
            BriTerminalStub(tid = TID).start()
        } catch (e: BindException) {
            null
        }
        Runtime.getRuntime().addShutdownHook(Thread {
            terminal?.stop()
            cloud.stop()
        })
    }

    fun initialize() {
        System.setProperty("galnoren.data.dir", dataDirectory)
        System.setProperty("galnoren.api.integration", cloud.baseUrl("integration"))
        TerminalApp.initialize("test-key", TerminalMode.INTEGRATION, AppInformation("1.9.0", "co.galnoren.test", "bri-test"))
    }

    /** A BRI device at the stand-in terminal. */
    fun device(): TerminalDevice = TerminalDevice.bri(TID, "127.0.0.1")

    /** Runs one SDK call and waits for its callback. */
    suspend fun call(block: ((TerminalResult?, ErrorData?) -> Unit) -> ActionJob): Pair<TerminalResult?, ErrorData?> {
        val done = CompletableDeferred<Pair<TerminalResult?, ErrorData?>>()
        block { data, error -> done.complete(data to error) }
        return withTimeout(30_000) { done.await() }
    }
}
