/*
 * Sends a JSON POST to a terminal device at its IP address and port, then returns the parsed reply
 * as a Result and also publishes it to the shared resultFlow. Each call builds an HttpClient and
 * registers it in clients under the device id, so close can stop it from another caller. The
 * client's entry is removed when the call ends. Connection state moves through CONNECTING and
 * CONNECTED. It ends as DISCONNECTED on success or cancellation, or as UNREACHABLE on any other
 * exception.
 */
package co.galnoren.terminal.shc.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

class SHCWebSocketService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val shouldRetry: (Exception) -> Boolean,
    val builder: () -> HttpClient,
) : WebSocketService(builder) {
    /**
     * Holds at most one client per device id; a second connect for the same device replaces the
     * earlier entry.
     */
    internal var clients: MutableMap<String, HttpClient> = mutableMapOf()

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
    ): co.galnoren.terminal.core.data.Result<JsonElement> {
        // Public entry point, always starting with a retry count of 0.
        return connect(device, port, payload, 0)
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
        retry: Int = 0,
    ): co.galnoren.terminal.core.data.Result<JsonElement> {
        val alias = device.ipAddress
        var result: co.galnoren.terminal.core.data.Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        try {
            val url = "http://$alias:$port"
            XLogger.info("Connecting to the $url")
            updateState(device, ConnectionState.CONNECTING)
            val client = createClient(device)
            // The builder block runs before the request is sent, so CONNECTED is set while the
            // request is being prepared.
            val response = client.post(Url(url)) {
                XLogger.info("Connected to the WebSocket")
                updateState(device, ConnectionState.CONNECTED)
                contentType(ContentType.parse("application/json"))
                // Only attach the payload if present
                payload?.run {
                    setBody(JsonObject(this))
                }
            }

            XLogger.info("WebSocket disconnected")
            val body = response.bodyAsText()
            // Parse the entire string as JSON
            val json = xenJson.decodeFromString<JsonElement>(body)
            // Extract the first element from the JSON array
            val elem = if (json is JsonArray) json.jsonArray.firstOrNull() else json
            result = Result.Success(elem)
            client.close()
            updateState(device, ConnectionState.DISCONNECTED)
        } catch (ex: RetryCancellationException) {
            updateState(device, ConnectionState.DISCONNECTED)
            throw ex
        } catch (ex: CancellationException) {
            updateState(device, ConnectionState.DISCONNECTED)
            throw ex
        } catch (ex: Exception) {
            ex.message?.let { XLogger.debug(it) }
            // A failed connect sets the device priority to Int.MAX_VALUE before reporting
            // FAILED_TO_CONNECT.
            updatePriority(device, Int.MAX_VALUE)
            XLogger.error(ex)
            result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")
            updateState(device, ConnectionState.UNREACHABLE)
        } finally {
            // Whatever the outcome, this connect's client is closed and its entry removed.
            clients.remove(device.id)?.close()
        }
        // Reached only when no exception escaped, so success and ordinary failure both reach
        // subscribers.
        resultFlow.value = result
        return result
    }

    /**
     * Registration here is what lets close(terminalID) find and cancel this request.
     */
    fun createClient(device: TerminalDevice): HttpClient {
        val client = builder()
        clients[device.id] = client
        return client
    }

    /**
     * Cancels the client's coroutine scope before closing it, then drops the entry and lets the
     * base class finish.
     */
    override fun close(terminalID: String) {
        val client = clients[terminalID]
        client?.cancel()
        client?.close()
        clients.remove(terminalID)
        super.close(terminalID)
    }
}
