package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.bri
import co.galnoren.terminal.bri.service.BriEDCWebSocketService
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.di.appModule
import io.ktor.client.HttpClient
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Terminals that can't be served: nothing listening at the device's address, and one that opens
 * the websocket, takes the request and drops the connection without an answer (the resend that
 * follows is bounded).
 * The addresses are loopback ones beside the stand-in's 127.0.0.1, on the provider's fixed port.
 */
class BriUnreachableTest {
    @BeforeTest
    fun setUp() {
        BriStandIns.initialize()
    }

    /**
     * Builds a PAY of 5,000 for the given device. The order id and the command id are each a fresh
     * value from TerminalBRI.createOrderID.
     */
    private fun pay(device: TerminalDevice): Command = Command(
        terminalId = device.id,
        orderId = TerminalBRI.createOrderID(),
        commandId = TerminalBRI.createOrderID(),
        type = CommandType.PAY,
        rawPayload = buildJsonObject { put("request_amount", 5_000) },
    )

    @Test
    fun `a terminal that can't be reached gives FAILED_TO_CONNECT and is demoted`() = runBlocking {
        val device = TerminalDevice.bri("BRI-DOWN", "127.0.0.2")
        val command = pay(device)
        val result = TerminalBRI.execute(TerminalBRI.toActionPayload(command, command.data), command, device, false)
        assertEquals(ErrorCode.FAILED_TO_CONNECT, result?.error?.code)
        // Demotion is checked three ways: the priority drops to Int.MAX_VALUE, the state becomes
        // UNREACHABLE, and a later ping returns false.
        assertEquals(Int.MAX_VALUE, device.priority)
        assertEquals(ConnectionState.UNREACHABLE, device.state.value)
        assertFalse(TerminalBRI.ping(device))
    }

    @Test
    fun `a terminal that drops the connection after the request is sent it again at most twice`() = runBlocking {
        // The server's TLS key is loaded from the PKCS12 test resource stub-tls.p12, which gives
        // this server its own TLS identity.
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            BriUnreachableTest::class.java.getResourceAsStream("/stub-tls.p12").use { load(it, "changeit".toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = tls.serverSocketFactory.createServerSocket(6746, 8, InetAddress.getByName("127.0.0.3")) as SSLServerSocket
        val connections = AtomicInteger()
        // Serves one connection at a time until the server is closed. runCatching absorbs the
        // exception that accept throws once the socket is closed, and any failure on a single
        // connection, so the loop simply checks isClosed again.
        val acceptor = thread {
            while (!server.isClosed) {
                runCatching {
                    server.accept().use { socket ->
                        // Opens the websocket, takes the request frame, then drops the connection.
                        val request = socket.inputStream.bufferedReader().let { reader ->
                            generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                        }
                        val key = request.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(":").trim()
                        // The accept value is the client's key joined to the protocol's fixed
                        // GUID, hashed with SHA-1 and then Base64 encoded, as the WebSocket
                        // handshake requires.
                        val accept = Base64.getEncoder().encodeToString(
                            MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
                        )
                        socket.outputStream.write(
                            "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray()
                        )
                        socket.outputStream.flush()
                        // Waits for bytes of the request frame and only then counts the
                        // connection. Leaving the use block closes the socket without any answer.
                        socket.inputStream.read(ByteArray(4096))
                        connections.incrementAndGet()
                    }
                }
            }
        }
        try {
            val device = TerminalDevice.bri("BRI-HANGUP", "127.0.0.3")
            val command = pay(device)
            val result = TerminalBRI.execute(TerminalBRI.toActionPayload(command, command.data), command, device, false)
            assertEquals(ErrorCode.FAILED_TO_CONNECT, result?.error?.code)
            // Three connections are expected: the first send plus at most two resends.
            assertEquals(3, connections.get())
        } finally {
            server.close()
            // The join is capped at 2 seconds, so an acceptor that never stops cannot hang the
            // test.
            acceptor.join(2_000)
        }
    }

    @Test
    fun `a connect that fails closes its client and its resends' clients`() = runBlocking {
        val clients = mutableListOf<HttpClient>()
        // The service gets an idle result flow and a check that always returns true. Its client
        // factory appends each new client to clients, so the test sees every client that was
        // created.
        val service = BriEDCWebSocketService(MutableStateFlow(Result.Idle()), { true }, { appModule.wssClient().also { clients += it } })
        val device = TerminalDevice.bri("BRI-DOWN-2", "127.0.0.2")

        val result = service.connectWithMutex(device, BRI_PORTS.first(), mapOf("amount" to JsonPrimitive(5_000)))

        assertEquals(ErrorCode.FAILED_TO_CONNECT, result.error?.code)
        // Three clients means one for the first attempt and one for each of the two resends. None
        // of them may still be active afterwards.
        assertEquals(3, clients.size)
        assertTrue(clients.none { it.isActive })
    }
}
