/*
 * Starts the service in client-to-client mode on a free port. It then checks that the local server
 * is running on that port and that it answers a pay request carrying the wrong X-API-KEY with 401.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.app.data.C2CServer
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.service.Server
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Client-to-client mode: restartService starts the local server on the port set in the
 * connection settings, and it answers a request without the right key with 401.
 */
class ConnectionModeTest {

    @Test
    fun `client to client starts the local server on the configured port`() = runBlocking {
        // Binding port 0 lets the OS choose a free port. Closing the socket at once frees that
        // port for the server.
        val port = ServerSocket(0).use { it.localPort }
        val manager = SettingsConfigManager.from(
            SettingsConfig(connectionMode = ConnectionMode.CLIENT_TO_CLIENT, clientToClient = C2CServer(port))
        )
        try {
            // join waits for the restart job to finish, so the state read on the next lines is the
            // state after the restart.
            restartService(applicationScope, manager).join()
            assertTrue(Server.serviceState.value)
            assertEquals(port, Server.port.value)

            val connection = URI("http://127.0.0.1:$port/commands/pay").toURL().openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The key is deliberately not the configured one. The expected outcome is a 401, not a
            // payment attempt.
            connection.setRequestProperty("X-API-KEY", "not-the-key")
            connection.setRequestProperty("provider", "NTT")
            connection.outputStream.use { it.write("{}".toByteArray()) }
            assertEquals(401, connection.responseCode)
        } finally {
            // Runs even when an assertion fails. This keeps the shared Server from staying up on
            // this port for later tests.
            Server.stop()
        }
    }
}
