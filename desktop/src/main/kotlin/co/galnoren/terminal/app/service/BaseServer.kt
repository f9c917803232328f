/*
 * Serves terminal commands over an embedded Ktor HTTP server: each POST route calls either
 * execute, which turns the JSON body into a Command for the provider named in the "provider"
 * header, or queryHistories, which reads transaction records. Both first pass headerChecker, which
 * compares the X-API-KEY header with TerminalApp.clientKey and writes the error response itself on
 * a mismatch. A command request stays suspended until the continuation handed to executeCommand is
 * resumed, and cancelling the request cancels that IO job. Subclasses start the server in
 * runServer, while restart and stop manage the shared server and service-state flows.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorCode.AUTHENTICATION_FAILED
import co.galnoren.terminal.core.data.ErrorCode.DUPLICATED
import co.galnoren.terminal.core.data.ErrorCode.INVALID_REQUEST
import co.galnoren.terminal.core.data.ErrorCode.TERMINAL_BUSY
import co.galnoren.terminal.core.data.ErrorCode.UNKNOWN_ERROR
import co.galnoren.terminal.core.data.ErrorCode.UNSUPPORTED
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.httpResponseCode
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.RefundPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Subclasses supply runServer and may override isSupported and setupAbortObserver; the state flows
 * are exposed read-only.
 */
abstract class BaseServer {

    /**
     * Mutable backing flow for the read-only ipAddress view; it starts as null.
     */
    protected var ipAddressFlow = MutableStateFlow<String?>(null)
    val ipAddress = ipAddressFlow.asStateFlow()

    /**
     * Defaults to false unless a subclass overrides it.
     */
    open val isSupported: Boolean = false
    /**
     * stop resets this to false.
     */
    internal var serviceStateFlow = MutableStateFlow(false)
    val serviceState = serviceStateFlow.asStateFlow()
    /**
     * The default port is 8189.
     */
    internal val portFlow = MutableStateFlow(8189)
    val port = portFlow.asStateFlow()

    /**
     * Kept so stop can shut the server down; while it is null, stop only resets the service state.
     */
    internal var server: EmbeddedServer<*, *>? = null

    abstract suspend fun runServer()

    /**
     * Each step has its own try so that a failure in one still lets the next run; errors are only
     * logged, so the caller never sees them.
     */
    suspend fun restart() {
        try {
            TerminalH2H.stop()
        } catch (e: Exception) {
            XLogger.error(e)
        }
        try {
            stop()
        } catch (e: Exception) {
            XLogger.error(e)
        }
        try {
            runServer()
        } catch (e: Exception) {
            XLogger.error(e)
        }
    }

    suspend fun stop() {
        // A zero grace period and zero timeout mean in-flight requests are not waited for.
        server?.stopSuspend(0, 0)
        serviceStateFlow.value = false
    }

    suspend fun RoutingContext.queryHistories() {
        XLogger.debug("[execute] Query ")

        if (!headerChecker()) {
            return
        }
        try {
            // A missing or malformed body falls back to a default HistoryQuery rather than being
            // rejected.
            val query = try {
                getConverter(this).decodeFromString<HistoryQuery>(call.receiveText())
            } catch (e: Exception) {
                HistoryQuery()
            }
            val provider = call.request.headers["provider"]
                ?: return respondError(INVALID_REQUEST.toError("provider not provide"))
            XLogger.debug("[Header] provider: $provider")
            // A provider name that getProvider does not resolve is answered with UNSUPPORTED.
            val operation = TerminalH2H.getProvider(provider) ?: return respondError(UNSUPPORTED.toError())
            XLogger.debug("[operation] operation: $operation")

            // Each requested command is expanded by toActions; null results are dropped and the
            // lists merged, so if toActions gives [x, y] for one command and null for another, the
            // result is [x, y].
            val commands = query.commands.mapNotNull { operation.toActions(it) }.flatten()
            val from = query.from
            val to = query.to
            XLogger.debug("[operation] from: $from")
            XLogger.debug("[operation] to: $to")
            val data = operation.transactionRecords(commands, query.statuses, from, to)
            val str = getConverter(this).encodeToString(data)
            call.respondText(str)
        } catch (e: Exception) {
            // Any failure, including in transactionRecords or encoding, is reported as
            // INVALID_REQUEST with the exception text.
            respondError(INVALID_REQUEST.toError(e.toString()))
        }
    }


    /**
     * Returns false after sending the error response, so callers only need to return; a header
     * read that throws counts as no key.
     */
    internal suspend fun RoutingContext.headerChecker(): Boolean {
        val clientKey = try {
            call.request.headers["X-API-KEY"]
        } catch (e: Exception) {
            null
        }
        if (clientKey != TerminalApp.clientKey) {
            XLogger.debug("[Header] X-API-KEY does not match")
            val str = getConverter(this).encodeToString(
                ErrorData.serializer(),
                AUTHENTICATION_FAILED.toError("The API key in the request headers does not match the one configured in the Galnoren Gateway App.")
            )
            call.respondText(str, status = HttpStatusCode.fromValue(AUTHENTICATION_FAILED.httpResponseCode ?: 0))
            return false
        }
        return true
    }

    /**
     * Only the exact value "true" selects pretty output; any other value or no header uses
     * xenJson.
     */
    private fun getConverter(context: RoutingContext): Json {
        return if (context.call.request.headers["pretty-print"] == "true") {
            prettyJson
        } else {
            xenJson
        }
    }

    private suspend fun RoutingContext.respondError(error: ErrorData) {
        val str = getConverter(this).encodeToString(ErrorData.serializer(), error)
        // The HTTP status comes from the error code and falls back to 400 when that code has none.
        call.respondText(str, status = HttpStatusCode.fromValue(error.code.httpResponseCode ?: 400))
    }

    suspend fun RoutingContext.execute(type: CommandType) {
        // A null result means headerChecker has already answered the request.
        val result = executeInternal(type) ?: return
        try {
            // DUPLICATED is passed through so that a repeated request can still return its stored
            // data.
            if (result.error != null && result.error?.code != DUPLICATED) {
                respondError(result.error!!)
                return
            }
            // A DUPLICATED error without data answers with the error itself.
            val data = result.data ?: return respondError(result.error ?: UNKNOWN_ERROR.toError())
            val str = getConverter(this).encodeToString(TerminalResult.serializer(), data)
            call.respondText(str)
        } catch (e: Exception) {
            // A failure while encoding or responding is only logged; this method sends nothing
            // more.
            XLogger.error(e)
        }
    }

    private suspend fun RoutingContext.executeInternal(type: CommandType):
            Result<TerminalResult>? {
        // The checks run in a fixed order: key, body, headers, fields, terminal lock. The first
        // failure ends the call as an error result.
        if (!headerChecker()) {
            return null
        }
        val map = try {
            val body = call.receiveText()
            if (body.isBlank()) return INVALID_REQUEST.toResult("Body is empty")
            getConverter(this).parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            return INVALID_REQUEST.toResult("Parse Error: $e")
        }
        val simulation = try {
            // Simulation is on only when the header is exactly "true".
            call.request.headers["simulation"] == "true"
        } catch (e: Exception) {
            false
        }
        val provider = try {
            call.request.headers["provider"]
        } catch (e: Exception) {
            null
        } ?: return INVALID_REQUEST.toResult("provider not provide")

        val commandData = try {
            getConverter(this).decodeFromJsonElement(RequestData.serializer(), map)
        } catch (e: Exception) {
            return INVALID_REQUEST.toResult("Parse Error: $e")
        }
        // Settlement may omit payment_method; every other command type needs it.
        if (type != CommandType.SETTLE && commandData.paymentMethod == null) {
            return INVALID_REQUEST.toResult("Missing 'payment_method' field")
        }
        val operation = TerminalH2H.getProvider(provider)
        // A null terminalId is checked as an empty id; an unknown provider gives null here and is
        // not treated as busy.
        val isLocked = operation?.isLocked(TerminalDevice(commandData.terminalId ?: "", ""))

        if (isLocked == true) {
            return TERMINAL_BUSY.toResult()
        }

        XLogger.debug("[Request] $commandData")

        // Any type without a case here (REFUND builds a payload) ends as UNKNOWN_ERROR.
        val req = when (type) {
            CommandType.PAY -> PayPayload(
                commandData.requestAmount,
                listOfNotNull(commandData.paymentMethod)
            )

            CommandType.SETTLE -> SettlementPayload(paymentMethod = commandData.paymentMethod)
            CommandType.REFUND -> RefundPayload()
            CommandType.VOID -> VoidPayload(
                when {
                    // QRIS references hold two parts joined by "|": void uses the first and the
                    // receipt uses the last, so "A|B" gives "A" here and "B" there, and a
                    // reference without "|" is used whole.
                    commandData.paymentMethod == HttpPaymentMethod.QRIS.value -> commandData.terminalReference?.split("|")
                        ?.firstOrNull()
                    else -> commandData.terminalReference
                },
                commandData.paymentMethod
            )

            CommandType.PRINT_RECEIPT -> PrintReceiptPayload(
                when {
                    commandData.paymentMethod == HttpPaymentMethod.QRIS.value -> commandData.terminalReference?.split("|")
                        ?.lastOrNull()
                    else -> commandData.terminalReference
                },
                commandData.paymentMethod
            )

            else -> null
        } ?: return UNKNOWN_ERROR.toResult()
        // The raw JSON object travels with the parsed payload.
        val command = Command(
            commandData.terminalId,
            orderId = commandData.orderId,
            type = type,
            provider = provider,
            data = req,
            rawPayload = map
        )
        // The command runs on the IO dispatcher; cancelling the request cancels that job.
        val result: Result<TerminalResult>? = suspendCancellableCoroutine { cont ->
            val actionsJob = CoroutineScope(Dispatchers.IO).launch {
                executeCommand(
                    command,
                    simulation,
                    cont
                )
            }
            // This runs after the job is launched, so the observer may start after the command has
            // begun.
            setupAbortObserver(call, provider, commandData)
            cont.invokeOnCancellation { actionsJob.cancel() }
        }
        // A null resumption value is reported as UNKNOWN_ERROR.
        return result ?: UNKNOWN_ERROR.toResult()
    }

    /**
     * Called once for each command request that reaches execution; by default it does nothing.
     */
    open fun setupAbortObserver(call: RoutingCall, provider: String, requestData: RequestData) {

    }

    internal fun Application.setupRouting() {
        // CORS accepts any host and any header, allows credentials, and accepts non-simple content
        // types such as JSON.
        install(CORS) {
            anyHost()
            allowHeaders {
                true
            }
            HttpMethod.DefaultMethods.forEach { allowMethod(it) }
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Patch)

            allowCredentials = true
            allowNonSimpleContentTypes = true
        }
        routing {
            post("/commands/pay") { execute(CommandType.PAY) }
            // The cancel route issues a VOID command.
            post("/commands/cancel") { execute(CommandType.VOID) }
            post("/commands/receipt") { execute(CommandType.PRINT_RECEIPT) }
            post("/commands/settlement") { execute(CommandType.SETTLE) }
            post("/commands/histories") { queryHistories() }
        }
    }
}
