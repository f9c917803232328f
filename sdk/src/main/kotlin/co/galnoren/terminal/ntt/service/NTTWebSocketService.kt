/*
 * Sends one request to a payment terminal over a plain TCP socket and turns the terminal's
 * one-line reply into a JSON result. The public connect turns the JSON payload into single-line
 * XML and hands it to the private connect. That method opens the socket, writes the line, reads
 * one reply line and parses it back into JSON with a UTC payment_date added. A null payload makes
 * the call a reachability probe that returns Success(null) as soon as the socket opens. Sockets
 * live in a map keyed by terminal id that close also uses, and connect's finally block drops the
 * entry whatever happens.
 */
package co.galnoren.terminal.ntt.service

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.WebSocketService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.formatTransactionDateTime
import co.galnoren.terminal.ntt.utils.xml.convertJsonObjectToXmlManually
import co.galnoren.terminal.ntt.utils.xml.convertSimpleXmlToSimpleJsonManually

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

import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * resultFlow receives the latest result of each request that finishes without cancellation, and
 * builder is passed to WebSocketService.
 */
class NTTWebSocketService(
	private val resultFlow: MutableStateFlow<Result<JsonElement>>,
	private val shouldRetry: (Exception) -> Boolean,
	builder: () -> HttpClient,
) : WebSocketService(builder) {
	/**
	 * An entry for a terminal id exists only while a connect call for that terminal is running,
	 * because the finally block and close both remove it.
	 */
	var sockets: MutableMap<String, Socket?> = mutableMapOf<String, Socket?>()
	/**
	 * Write side of the socket opened by the latest connect call, opened with autoFlush so each
	 * writeString goes out at once.
	 */
	var output: ByteWriteChannel? = null

	/** One selector for all of this service's sockets. */
	private val selectorManager = SelectorManager(Dispatchers.IO)

	override suspend fun connect(
		device: TerminalDevice,
		port: Int,
		payload: Map<String, JsonElement>?
	): Result<JsonElement> {
		val xmlPayload: String? = payload?.let {
			// The request goes out as one line ended by "\n", so all newlines are stripped from
			// the XML first; spaces stay, as values such as "BBL QRCS" hold them.
			convertJsonObjectToXmlManually(JsonObject(it)).replace("\n", "")
		}

		return connect(
			terminal = device, terminalPort = port, payload = xmlPayload
		)
	}

	private suspend fun connect(
		terminal: TerminalDevice,
		terminalPort: Int,
		payload: String?,
		retry: Int = 0
	): Result<JsonElement> {
		var result: Result<JsonElement> = ErrorCode.UNKNOWN_ERROR.toResult()
		val host = terminal.ipAddress
		val port = terminalPort

		try {
			updateState(terminal, ConnectionState.CONNECTING)

			XLogger.info("Connecting")

			XLogger.info("Connecting. $host $port")
			// A connect that takes over 10 seconds throws a SocketTimeoutException, which becomes
			// FAILED_TO_CONNECT below.
			sockets[terminal.id] = withTimeoutOrNull(10000L) {
				aSocket(selectorManager).tcp().connect(InetSocketAddress(host, port))
			} ?: throw SocketTimeoutException("Connect timed out")

			XLogger.info("Connecting..")
			// The map's value type is nullable, so the channel calls below go through ?.
			val socket = sockets[terminal.id]
			val input = socket?.openReadChannel()

			XLogger.info("Connecting...")
			output = socket?.openWriteChannel(autoFlush = true)
			XLogger.info("Connected to the WebSocket ${socket?.isActive}")

			if (payload == null) {
				close(terminal)
				// A probe sends and reads nothing: the connection alone answers it.
				updateState(terminal, ConnectionState.DISCONNECTED)
				return Result.Success(null)
			} else {
				output?.writeString(payload)
				output?.writeString("\n")

				XLogger.info("payload:\n${payload}")
			}

			// CONNECTED is set only after the request line has been written.
			updateState(terminal, ConnectionState.CONNECTED)

			var hasResponse = false

			val response = input?.readUTF8Line() // Read one response line as plain text
			// A blank line, or a null because the channel closed before a full line arrived,
			// leaves hasResponse false, which later yields DECLINED_BY_READER.
			if (!response.isNullOrBlank()) {
				XLogger.debug("Result:\n${response}")

				hasResponse = true

				// amount, monthly_due and total_due are read as Double, and fields with null
				// content are dropped. A non-primitive value makes jsonPrimitive throw, which ends
				// in FAILED_TO_CONNECT.
				val resultData: Map<String, JsonElement> =
					convertSimpleXmlToSimpleJsonManually(
						response, mapOf(
							"amount" to Double, "monthly_due" to Double, "total_due" to Double
						)
					).filter { it.value.jsonPrimitive.contentOrNull != null }

				// payment_date is on the right of the map plus, so it replaces any payment_date
				// field in the reply.
				result = Result.Success(
					JsonObject(
						resultData + mapOf(
							"payment_date" to JsonPrimitive(
								Clock.System.now().toLocalDateTime(TimeZone.UTC)
									.formatTransactionDateTime()
							)
						)
					)
				)
			}

			XLogger.info("WebSocket disconnected")

			if (!hasResponse) {
				result = ErrorCode.DECLINED_BY_READER.toResult(
					"No response from EDC, please check payload or EDC"
				)
			}

			close(terminal)

			updateState(terminal, ConnectionState.DISCONNECTED)
		} catch (e: RetryCancellationException) {
			XLogger.error(e)

			updateState(terminal, ConnectionState.DISCONNECTED)
			throw e
		} catch (e: CancellationException) {
			XLogger.error(e)

			updateState(terminal, ConnectionState.DISCONNECTED)
			throw e
		} catch (e: Exception) {
			e.message?.let {
				XLogger.debug(it)
			}

			// A failed real request pushes the terminal's priority to Int.MAX_VALUE and marks it
			// UNREACHABLE, while a failed probe changes neither but still returns
			// FAILED_TO_CONNECT.
			if (payload != null) updatePriority(terminal, Int.MAX_VALUE)

			XLogger.error(e)

			result = ErrorCode.FAILED_TO_CONNECT.toResult("Failed to connect to the WebSocket")

			if (payload != null) updateState(terminal, ConnectionState.UNREACHABLE)
		} finally {
			// A failure or cancellation after the connect leaves no socket open.
			sockets.remove(terminal.id)?.close()
		}

		// Reached by the reply, no-reply and failure paths. Probes returned earlier and
		// cancellations rethrew.
		resultFlow.value = result

		return result
	}

	/**
	 * Cancels the socket's coroutine scope, closes it and removes the entry before the base class
	 * cleanup. An unknown id only reaches super.close.
	 */
	override fun close(terminalID: String) {
		sockets[terminalID]?.cancel()
		sockets[terminalID]?.close()
		sockets.remove(terminalID)
		super.close(terminalID)
	}
}
