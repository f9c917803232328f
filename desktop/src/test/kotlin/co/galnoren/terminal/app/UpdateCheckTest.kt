package co.galnoren.terminal.app

import androidx.compose.runtime.mutableStateOf
import co.galnoren.terminal.app.util.BinaryDownloadHandler
import co.galnoren.terminal.app.util.InstallState
import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.stubs.cloud.CloudApiConfig
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/**
 * Check for updates: the version check against the cloud stand-in opens the dialog only when an
 * update is offered, and Update downloads the installer and reports the failure Linux gives.
 */
class UpdateCheckTest {

    private fun check(latest: String): Pair<Boolean, LatestVersion?> {
        val cloud = CloudApiStandIn(CloudApiConfig(port = 0, latestVersion = latest)).start()
        try {
            // Both properties are set before TerminalApp.initialize is called. Each call gets a
            // new temp data folder, so the two checks in one test do not share one.
            System.setProperty("galnoren.api.integration", cloud.baseUrl(CloudApiStandIn.INTEGRATION))
            System.setProperty("galnoren.data.dir", Files.createTempDirectory("gw-data").toString())
            TerminalApp.initialize(
                cloud.config.testKey,
                TerminalMode.INTEGRATION,
                AppInformation(BuildKonfig.VERSION, BuildKonfig.APP_ID, BuildKonfig.APP_NAME)
            )
            val show = mutableStateOf(false)
            val latestVersion = mutableStateOf<LatestVersion?>(null)
            // checkForUpdates writes into the two states. runBlocking waits for it to finish
            // before they are read.
            runBlocking { checkForUpdates(show, latestVersion) }
            return show.value to latestVersion.value
        } finally {
            cloud.stop()
        }
    }

    @Test
    fun `a newer version opens the update dialog and the current one does not`() {
        val (shown, offered) = check("9.9.9")
        assertTrue(shown)
        assertEquals(VersionStatus.UPDATE_AVAILABLE, offered?.status)
        assertEquals("9.9.9", offered?.latestVersion)

        // Offering the app's own version gives UP_TO_DATE, and the dialog flag stays false.
        val (shownAgain, current) = check(BuildKonfig.VERSION)
        assertFalse(shownAgain)
        assertEquals(VersionStatus.UP_TO_DATE, current?.status)
    }

    @Test
    fun `update downloads the installer, then reports that Linux has no installer and keeps the window`() {
        // 20,000 bytes in which toByte wraps every 256, so the body is 0 to 255 repeated. Only its
        // arrival is checked, not its content.
        val body = ByteArray(20_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/gateway-9.9.9.deb") { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val handler = BinaryDownloadHandler()
            val state = MutableStateFlow<InstallState>(InstallState.Idle)
            val url = "http://127.0.0.1:${server.address.port}/gateway-9.9.9.deb"

            // The handler returns true while the state still ends as Failed. A completed download
            // and a failed install are reported in separate places.
            assertTrue(runBlocking { handler.downloadUrlHandler(url, state) })

            val failed = state.value as InstallState.Failed
            assertTrue(failed.message.startsWith("Unsupported OS"), failed.message)
            // After the failure the handler still reports its window as visible.
            assertTrue(handler.isWindowVisible)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `an installer URL whose path has no extension still downloads`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/downloads/latest") { exchange ->
                exchange.sendResponseHeaders(200, 3)
                exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
            }
            start()
        }
        try {
            val state = MutableStateFlow<InstallState>(InstallState.Idle)

            // The last path segment, "latest", has no extension. The handler still downloads from
            // it and reaches the same Unsupported OS failure.
            val url = "http://127.0.0.1:${server.address.port}/downloads/latest"

            assertTrue(runBlocking { BinaryDownloadHandler().downloadUrlHandler(url, state) })

            val failed = state.value as InstallState.Failed
            assertTrue(failed.message.startsWith("Unsupported OS"), failed.message)
        } finally {
            server.stop(0)
        }
    }
}
