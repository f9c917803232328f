/*
 * Opens a plain TCP connection to a terminal device's IP address and port, sends at most one
 * newline-terminated JSON payload, and turns the first line of the reply into a JSON result. The
 * public connect serializes the payload map and hands it to the private String overload, which
 * does all the socket work and reports each stage through updateState. The socket and output
 * fields are shared between connect and close, and a call to connect clears the socket before it
 * returns.
 */
package co.galnoren.terminal.atom.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson

import io.ktor.client.HttpClient
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeString

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Payload-sending outcomes are written into resultFlow, and builder is passed straight to the
 * superclass.
 */
class AtomWebSocketService(
    val resultFlow: MutableStateFlow<Result<JsonElement>>,
    val builder: () -> HttpClient
) : WebSocketService(builder) {
    /**
     * Set only while a connect call is running; it is null between calls.
     */
    var socket: Socket? = null
    var output: ByteWriteChannel? = null

    /** One selector for all of this service's sockets. */
    private val selectorManager = SelectorManager(Dispatchers.IO)

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        // The private String overload below does the socket work, with the payload as one JSON line.
        return connect(device, port, payload?.let { JsonObject(it).toString() })
    }

    /**
     * Returns Success with the parsed first reply line, DECLINED_BY_READER when that line is
     * missing or blank, or FAILED_TO_CONNECT when any other exception is thrown.
     */
    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: String?,
        retry: Int = 0
    ): Result<JsonElement> {
        // Every path that reaches the final return overwrites this default.
        var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        val ipAddress = device.ipAddress
        try {
            updateState(device, ConnectionState.CONNECTING)
            XLogger.info("Connecting")
            XLogger.info("Connecting. $ipAddress $port")
            // Expiry of this 10-second timeout throws a SocketTimeoutException, which becomes
            // FAILED_TO_CONNECT below.
            socket = withTimeoutOrNull(10000L) {
                aSocket(selectorManager).tcp().connect(InetSocketAddress(ipAddress, port))
            } ?: throw SocketTimeoutException("Connect timed out")
            XLogger.info("Connecting..")
            val input = socket?.openReadChannel()
            XLogger.info("Connecting...")
            output = socket?.openWriteChannel(autoFlush = true)
            XLogger.info("Connected to the WebSocket ${socket?.isActive}")
            // A null payload marks a probe that only checks whether the port accepts a connection.
            if (payload == null) {
                close(device)
                // A probe sends and reads nothing: the connection alone answers it.
                updateState(device, ConnectionState.DISCONNECTED)
                return Result.Success(null)
            } else {
                output?.writeString(payload)
                output?.writeString("\n")
                XLogger.info("payload: $payload")
            }

            updateState(device, ConnectionState.CONNECTED)
            var responseReceived = false
            // The read stops at the first newline, and end of stream yields null, so
            // responseReceived stays false. For example, the reply {"ok":true} followed by a
            // newline gives Success with that object.
            input?.readUTF8Line()?.also {
                if (it.isNotBlank()) {
                    responseReceived = true
                    XLogger.debug("Result: $it")
                    // A line that is not valid JSON throws here and is turned into
                    // FAILED_TO_CONNECT by the generic handler below.
                    result = Result.Success(xenJson.decodeFromString<JsonElement>(it))
                }
            }
            XLogger.info("WebSocket disconnected")
            if (!responseReceived) {
                result = ErrorCode.DECLINED_BY_READER.toResult(
                    "No response from EDC, please check payload or EDC"
                )
            }
            socket?.close()
            socket = null
            updateState(device, ConnectionState.DISCONNECTED)
        } catch (e: RetryCancellationException) {
            XLogger.error(e)
            updateState(device, ConnectionState.DISCONNECTED)
            throw e
        } catch (e: CancellationException) {
            XLogger.error(e)
            updateState(device, ConnectionState.DISCONNECTED)
            throw e
        } catch (e: Exception) {
            e.message?.also { XLogger.debug(it) }
            if (payload != null) updatePriority(device, Int.MAX_VALUE)
            XLogger.error(e)
            result = ErrorCode.FAILED_TO_CONNECT.toResult(
                "Failed to connect to the WebSocket"
            )
            if (payload != null) updateState(device, ConnectionState.UNREACHABLE)
        } finally {
            // A failure or cancellation after the connect leaves no socket open.
            socket?.close()
            socket = null
        }
        // Both returned outcomes are published; a probe's early return and thrown cancellations
        // never reach this line.
        resultFlow.value = result
        return result
    }

    /**
     * The probe branch of connect calls this method, which drops the socket before the superclass
     * close runs.
     */
    override fun close(device: TerminalDevice) {
        socket?.close()
        socket = null
        super.close(device)
    }
}
