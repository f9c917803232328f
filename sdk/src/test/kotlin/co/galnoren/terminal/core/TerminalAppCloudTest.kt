package co.galnoren.terminal.core

import co.galnoren.terminal.core.CloudFixture.LATEST
import co.galnoren.terminal.core.CloudFixture.LIVE_KEY
import co.galnoren.terminal.core.CloudFixture.TEST_KEY
import co.galnoren.terminal.core.CloudFixture.standIn
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.di.platform
import io.ktor.client.request.get
import co.galnoren.terminal.core.util.TerminalMode
import io.ktor.network.tls.certificates.buildKeyStore
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** TerminalApp against the cloud API stand-in: initialise, health check, version check, mode and key. */
class TerminalAppCloudTest {
    @Test
    fun `initialize with a key then health and version checks`() = runBlocking<Unit> {
        val cases = listOf(LATEST to VersionStatus.UP_TO_DATE, "2.0.5" to VersionStatus.UPDATE_AVAILABLE,
            "1.9.9" to VersionStatus.FORCE_UPDATE)
        for ((appVersion, status) in cases) {
            // Initialising again per case sends that case's app version with every later request.
            CloudFixture.initialize(appVersion = appVersion)
            assertTrue(TerminalApp.healthCheck())
            val latest = TerminalApp.versionCheck()!!
            assertEquals(status, latest.status, "app $appVersion")
            assertEquals(LATEST, latest.latestVersion)
            assertEquals("https://127.0.0.1/downloads/gateway-$LATEST", latest.downloadUrl)
        }
        // Every request carries the client's headers.
        val headers = standIn.store.requests().last { it.path == "/integration/versions/check" }.headers
        // The whole header map is compared, so any header added to or missing from the client's
        // requests fails this check.
        assertEquals(
            mapOf("X-API-Key" to TEST_KEY, "version" to BuildKonfig.VERSION, "platform" to platform.name,
                "app_ID" to CloudFixture.APP_ID, "app_version" to "1.9.9"),
            headers
        )
    }

    @Test
    fun `health check is false and version check null while the API is down`() = runBlocking<Unit> {
        CloudFixture.initialize()
        standIn.stop()
        try {
            assertFalse(TerminalApp.healthCheck())
            assertEquals(null, TerminalApp.versionCheck())
        } finally {
            standIn.start()
        }
        assertTrue(TerminalApp.healthCheck())
    }

    @Test
    fun `the mode picks the API base and its key`() = runBlocking<Unit> {
        // In LIVE mode with the live key, requests go under the /live prefix, as the recorded path
        // of the health check shows.
        CloudFixture.initialize(TerminalMode.LIVE, LIVE_KEY)
        assertTrue(TerminalApp.healthCheck())
        assertEquals("/live/healthcheck/liveness", standIn.store.requests().last().path)
        // Fetching commands for a terminal succeeds with the live key.
        assertTrue(LoopbackOperation().commands(listOf("T-LIVE")) is co.galnoren.terminal.core.data.Result.Success)

        // The test key is not a key of the live API.
        CloudFixture.initialize(TerminalMode.LIVE, TEST_KEY)
        assertEquals(ErrorCode.AUTHENTICATION_FAILED, LoopbackOperation().commands(listOf("T-LIVE")).error?.code)
    }

    @Test
    fun `the terminals' client gives up on a silent server after its timeout`() = runBlocking<Unit> {
        // A server that takes the connection and never answers.
        val server = java.net.ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val taken = java.util.concurrent.CopyOnWriteArrayList<java.net.Socket>()
        // Accepted sockets are kept in the list so they stay open and unanswered, and runCatching
        // ends the loop quietly once the server is closed.
        thread(isDaemon = true) { while (!server.isClosed) runCatching { taken += server.accept() } }
        try {
            // The client built with argument 1 is what the terminals use; the test expects it to
            // fail on the silent server well before five seconds.
            val client = appModule.secureClient(1)
            val start = System.currentTimeMillis()
            assertTrue(runCatching { client.get("http://127.0.0.1:${server.localPort}/") }.isFailure)
            val took = System.currentTimeMillis() - start
            // Taking 5,000 ms or more means the client waited on the silent socket past the bound
            // the test allows.
            assertTrue(took < 5_000, "gave up after $took ms")
        } finally {
            server.close()
        }
    }

    @Test
    fun `a server whose key is not the pinned cert pem is refused`() = runBlocking<Unit> {
        // An HTTPS server answering 200 to anything, with a key pair of its own.
        val keyStore = buildKeyStore { certificate("other") { password = "other"; domains = listOf("127.0.0.1") } }
        val context = SSLContext.getInstance("TLS").apply {
            // Only key managers are given; passing null for the trust managers and random source
            // leaves them at their defaults, which is enough for a server that sends its own
            // certificate.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "other".toCharArray()) }.keyManagers, null, null)
        }
        val server = context.serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress()) as SSLServerSocket
        val requests = AtomicInteger()
        thread(isDaemon = true) {
            // Any handshake failure throws inside runCatching, before readLine returns, so the
            // counter below only moves for a request that got through TLS.
            while (!server.isClosed) runCatching {
                server.accept().use { socket ->
                    socket.getInputStream().bufferedReader().readLine()
                    requests.incrementAndGet()
                    // Each connection that gets this far receives a bare 200 response and is
                    // closed.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        try {
            // The integration base is pointed at this server, so the health check's TLS handshake
            // meets the unpinned key.
            CloudFixture.initialize(integrationUrl = "https://127.0.0.1:${server.localPort}/integration/")
            assertFalse(TerminalApp.healthCheck())
            // Zero counted requests shows the client refused during the handshake, not after
            // reading the 200 reply.
            assertEquals(0, requests.get())
        } finally {
            server.close()
        }
    }
}
