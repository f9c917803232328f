package co.galnoren.terminal.shc.service

import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import java.util.concurrent.CancellationException

class SHCWebSocketService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val shouldRetry: (Exception) -> Boolean,
    val builder: () -> HttpClient
) : WebSocketService(builder) {

    /**
     * Keyed by device id, holding at most one client per device; close() finds a client by this
     * key.
     */
    internal var clients = mutableMapOf<String, HttpClient>()
    fun createClient(device: BaseTerminalDevice): HttpClient {
        val client = builder()
        clients[device.id] = client
        return client
    }

    protected suspend fun connect(
        device: BaseTerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        // Public calls always start at retry count zero.
        return connect(device, port, payload, 0)
    }

    private suspend fun connect(
        device: BaseTerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
        retry: Int = 0,
    ): Result<JsonElement> {
        var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
        val ipaddress = device.ipAddress
        try {
            val url = "http://$ipaddress:$port"

            XLogger.info("Connecting to the $url")
            updateState(device, ConnectionState.CONNECTING)

            val client = createClient(device)
            val response = client.post(url) {
                XLogger.info("Connected to the WebSocket")
                updateState(device, ConnectionState.CONNECTED)
                contentType(ContentType.parse("application/json"))
                if (payload != null) {
                    setBody(JsonObject(payload))
                }
            }

            XLogger.info("WebSocket disconnected")
            val raw = response.bodyAsText()

            val decoded = xenJson.decodeFromString<JsonElement>(raw)
            // An array response is reduced to its first element
            val element = if (decoded is JsonArray) decoded.jsonArray.firstOrNull() else decoded
            // An empty array gives a null element, which is still wrapped as a success.
            result = Result.Success(element)

            client.close()
            updateState(device, ConnectionState.DISCONNECTED)
        } catch (ex: RetryCancellationException) {
            updateState(device, ConnectionState.DISCONNECTED)
            throw (ex)
        } catch (ex: CancellationException) {
            updateState(device, ConnectionState.DISCONNECTED)
            throw ex
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            // A device that failed to connect gets the largest possible priority value.
            updatePriority(device, Int.MAX_VALUE)
            XLogger.error(e)
            result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")
            updateState(device, ConnectionState.UNREACHABLE)
        }
        // Every outcome that is not cancelled, success or failure, is published before returning.
        resultFlow.value = result
        return result
    }

    override fun close(terminalID: String) {
        val client = clients[terminalID]
        // Cancelling the client's coroutine scope stops its in-flight work before its resources
        // are released.
        client?.cancel()
        client?.close()
        clients.remove(terminalID)
        super.close(terminalID)
    }
}
