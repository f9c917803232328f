package co.galnoren.terminal.app.service

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.ntt.NTT_PORTS
import co.galnoren.terminal.ntt.TerminalNTT
import co.galnoren.terminal.stubs.bri.BriTerminalStub
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import co.galnoren.terminal.stubs.ntt.NttTerminalStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.fail
import kotlinx.coroutines.runBlocking

/**
 * The gateway in client-to-client mode as the program runs it, started once: the cloud stand-in on a free port,
 * the BRI stand-in terminal (127.0.0.1:6746) and an NTT terminal (127.0.0.1 at NTT_PORTS) registered with
 * TerminalH2H, and the local server on a free port. [post] is the point-of-sale.
 */
object C2CFixture {
    const val KEY = "c2c-test-key"
    const val BRI_TID = "BRI00001"
    const val NTT_TID = "NTT00001"

    val cloud: CloudApiStandIn = CloudApiStandIn(CloudApiConfig(port = 0, testKey = KEY, liveKey = "c2c-live-key"))
    val ntt = HoldingNttTerminal()
    private val bri = BriTerminalStub(tid = BRI_TID)
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    val port: Int = ServerSocket(0).use { it.localPort }

    init {
        System.setProperty("galnoren.data.dir", Files.createTempDirectory("c2c-test").toString())
        cloud.start()
        System.setProperty("galnoren.api.integration", cloud.baseUrl(CloudApiStandIn.INTEGRATION))
        System.setProperty("galnoren.api.live", cloud.baseUrl(CloudApiStandIn.LIVE))
        bri.start()
        Runtime.getRuntime().addShutdownHook(Thread {
            runBlocking { Server.stop() }
            bri.stop()
            ntt.close()
            cloud.stop()
        })
        TerminalApp.initialize(KEY, TerminalMode.INTEGRATION, AppInformation("1.9.0", "co.galnoren.terminal.app", "c2c-test"))
        // As the program does: defaultProviders, registerDevices, then restartService in CLIENT_TO_CLIENT mode.
        TerminalH2H.addProvider(TerminalBRI)
        TerminalH2H.addProvider(TerminalNTT)
        TerminalH2H.setAutoStartService(false)
        TerminalH2H.registerDevices(listOf(TerminalDevice(BRI_TID, "127.0.0.1"), TerminalDevice(NTT_TID, "127.0.0.1")))
        TerminalH2H.stop()
        Server.portFlow.value = port
        runBlocking { Server.restart() }
    }

    /** POSTs [body] to the local server as a point-of-sale does; returns the status and the body. */
    fun post(
        path: String,
        body: String,
        provider: String? = "BRI",
        key: String? = KEY,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
        key?.let { request.header("X-API-KEY", it) }
        provider?.let { request.header("provider", it) }
        headers.forEach { (name, value) -> request.header(name, value) }
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    fun result(body: String): TerminalResult = xenJson.decodeFromString(TerminalResult.serializer(), body)

    fun error(body: String): ErrorData = xenJson.decodeFromString(ErrorData.serializer(), body)

    /** Waits (bounded) until [condition] holds. */
    fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}

/**
 * The NTT terminal's port on 127.0.0.1 with a customer in front of it: while [holding], a request line is read and
 * left unanswered (the customer has not paid yet); otherwise it goes to the NTT stand-in terminal and its answer
 * comes back.
 */
class HoldingNttTerminal : AutoCloseable {
    private val terminal = NttTerminalStandIn(0, terminalId = C2CFixture.NTT_TID).start()
    private val server = ServerSocket(NTT_PORTS.first(), 50, InetAddress.getByName("127.0.0.1"))

    @Volatile
    var holding = false

    /** Connections whose request is held, oldest first. */
    val held = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true, name = "holding-ntt") {
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (e: SocketException) {
                    break
                }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val line = socket.getInputStream().bufferedReader().readLine() ?: return socket.close()
        if (holding) {
            held += socket
            return
        }
        socket.use {
            Socket("127.0.0.1", terminal.port).use { edc ->
                edc.getOutputStream().write("$line\n".toByteArray())
                val answer = edc.getInputStream().bufferedReader().readLine()
                it.getOutputStream().write("$answer\n".toByteArray())
            }
        }
    }

    override fun close() {
        server.close()
        held.forEach { it.close() }
        terminal.close()
    }
}
