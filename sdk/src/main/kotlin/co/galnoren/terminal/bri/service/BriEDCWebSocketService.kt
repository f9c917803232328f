/*
 * Sends one encrypted JSON payload to a terminal over a secure WebSocket and publishes the first
 * text reply it parses. The public connect encrypts the payload map. The private connect then
 * opens a fresh client for the device, sends the text and waits for a text frame. It writes the
 * outcome to resultFlow and retries itself on failure. Clients and sessions are kept by device id
 * so that close can cancel and drop them.
 */
package co.galnoren.terminal.bri.service

import co.galnoren.terminal.bri.BuildKonfig
import co.galnoren.terminal.bri.data.parseBriResponse
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.wss
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class BriEDCWebSocketService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val shouldRetry: (Exception) -> Boolean,
    val builder: () -> HttpClient,
) : WebSocketService(builder) {

    /**
     * Built once per service from the default key; connect uses it to encrypt each payload.
     */
    private var security: BaseSecurity = getSecurity(BuildKonfig.default_encryption_key)
    internal var clients = mutableMapOf<String, HttpClient>()
    internal var sessions = mutableMapOf<String, DefaultClientWebSocketSession>()

    /**
     * Stores the new client under the device id, replacing any entry already there, so close can
     * find it later.
     */
    fun createClient(device: TerminalDevice): HttpClient {
        return builder().also { clients[device.id] = it }
    }

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        // A null payload skips encryption and leaves securePayload null.
        val securePayload = payload?.let {
            security.encrypt(xenJson.encodeToString(JsonObject.serializer(), JsonObject(it)))
        }
        // An encryption failure is returned at once, without opening a connection or touching
        // resultFlow.
        securePayload?.error?.let { return it.transform() }
        return connect(device, port, securePayload?.data)
    }

    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: String?,
        retry: Int = 0,
    ): Result<JsonElement> {
        val ip = device.ipAddress
        var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        var isResponseReceived = false
        try {
            val wsUrl = "wss://${ip}:${port}"
            XLogger.info("Connecting to the $wsUrl")
            updateState(device, ConnectionState.CONNECTING)
            createClient(device).wss(
                method = HttpMethod.Get,
                host = ip,
                port = port
            ) {
                sessions[device.id] = this
                XLogger.info("Connected to the WebSocket")
                XLogger.info("Send payload: $payload")
                updateState(device, ConnectionState.CONNECTED)
                // With no payload nothing is sent and the session is cancelled instead.
                payload?.let { send(Frame.Text(it)) } ?: run { cancel() }
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> {
                            val text = frame.readText()
                            result = text.parseBriResponse()
                            isResponseReceived = true
                            // Only the first text frame is parsed. Binary, close and other frames
                            // are just logged while the loop keeps reading until the channel ends.
                            break
                        }

                        is Frame.Binary -> XLogger.info("Received binary data")

                        is Frame.Close -> XLogger.info("WebSocket closed")

                        else -> XLogger.info("Received other frame: $frame")
                    }
                }
                XLogger.info("WebSocket disconnected")
            }
            // Reaching here without a text frame means the socket closed silently, which is
            // reported as a reader decline rather than a connection failure.
            if (isResponseReceived.not()) {
                result = ErrorCode.DECLINED_BY_READER.toResult("No response from EDC, please check payload or EDC")
            }
            close(device.id)
            updateState(device, ConnectionState.DISCONNECTED)
        } catch (e: RetryCancellationException) {
            close(device.id)
            updateState(device, ConnectionState.DISCONNECTED)
            throw e
        } catch (e: CancellationException) {
            close(device.id)
            updateState(device, ConnectionState.DISCONNECTED)
            throw e
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            // The failed attempt's client is closed before a retry builds the next one.
            close(device.id)
            // Retry, at most MAX_RETRY times, if the error is retryable or the device was already
            // connected
            if (retry < MAX_RETRY && (shouldRetry(e) || device.state.value == ConnectionState.CONNECTED)) {
                // Retry values 0 and 1 recurse, giving at most three attempts. The innermost call
                // sets resultFlow, and its result is returned unchanged.
                return connect(device, port, payload, retry + 1)
            }

            payload?.let {
                // Priority and UNREACHABLE are set only when a payload was being sent.
                updatePriority(device, Int.MAX_VALUE)
            }
            XLogger.error(e)
            result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")
            payload?.let {
                updateState(device, ConnectionState.UNREACHABLE)
            }
        }
        // Reached after a completed exchange or after the final failed attempt.
        resultFlow.value = result
        return result
    }

    /**
     * The client is cancelled and closed before both maps drop the id. A missing id makes these
     * calls no-ops before the base close runs.
     */
    override fun close(terminalID: String) {
        clients[terminalID]?.cancel()
        clients[terminalID]?.close()
        sessions.remove(terminalID)
        clients.remove(terminalID)
        super.close(terminalID)
    }

    private companion object {
        /** Resends after the first attempt; each resend may repeat the action on the terminal. */
        const val MAX_RETRY = 2
    }
}
