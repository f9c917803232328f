// Stand-in for the maker's cloud API (what the sdk's InternalNetworkService calls), run on this machine over HTTPS
// with the stub key pair (stub-tls.p12). Routes live under /integration/ (test key) and /live/ (live key); every answer
// is worked out from the request and what was received before. Also the in-process handle the tests start and stop.
package co.galnoren.terminal.stubs.cloud

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import java.io.File
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * What the stand-in is started with.
 * @param port HTTPS port; 0 picks a free one (see [CloudApiStandIn.port]).
 * @param latestVersion the newest app version; an older one in versions/check gets UPDATE_AVAILABLE.
 * @param minVersion versions below it get FORCE_UPDATE (none when null).
 * @param commandsFile JSON lines, one command each; lines added while running are queued on the next poll.
 * @param terminalIds when set, the only terminal ids known (others get 401 UNAUTHORIZED "invalid terminal id" from the
 *   commands poll, 404 TID_NOT_FOUND elsewhere); when null any id is taken.
 */
data class CloudApiConfig(
    val port: Int = 8443,
    val testKey: String = "test-key",
    val liveKey: String = "live-key",
    val latestVersion: String = "1.9.0",
    val downloadUrl: String = "https://127.0.0.1:8443/downloads/gateway-1.9.0.msi",
    val commandsFile: File? = null,
    val minVersion: String? = null,
    val terminalIds: Set<String>? = null,
    val host: String = "127.0.0.1",
)

class CloudApiStandIn(val config: CloudApiConfig = CloudApiConfig()) {
    val store = CloudStore()

    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null
    private var boundPort: Int = config.port
    private val references = mutableMapOf<String, Long>()
    private val simulationOrders = AtomicLong()
    private val simulatedOrders = ConcurrentHashMap<Pair<String, String>, JsonObject>()
    private var fileLinesRead = 0
    private var fileStamp = -1L

    /** The port it listens on (the free one picked when started with port 0). */
    val port: Int get() = boundPort

    /** Base URL the client takes for a mode: "integration" or "live". */
    fun baseUrl(mode: String): String = "https://${config.host}:$port/$mode/"

    /** Starts listening; after [stop] it starts again on the same port with what it kept. */
    @Synchronized
    fun start(): CloudApiStandIn {
        if (server != null) return this
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            CloudApiStandIn::class.java.getResourceAsStream("/stub-tls.p12")!!.use { load(it, PASSWORD.toCharArray()) }
        }
        val engine = embeddedServer(Netty, configure = {
            sslConnector(keyStore, "stub", { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                host = config.host
                port = boundPort
            }
            shutdownGracePeriod = 0
            shutdownTimeout = 1000
        }) { routes() }
        engine.start(wait = false)
        boundPort = runBlocking { engine.engine.resolvedConnectors() }.first().port
        server = engine
        readCommandsFile()
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0, 1000)
        server = null
    }

    /** Queues a command (Command JSON with at least terminal_id and type) for [mode]; returns it as it will be sent. */
    fun queue(mode: String, command: JsonObject): JsonObject {
        val complete = completeCommand(command)
        store.enqueue(mode, complete)
        return complete
    }

    fun received(kind: String? = null, mode: String? = null): List<Received> = store.received(kind, mode)

    private fun Application.routes() {
        routing {
            // The installer that download_url names: some bytes in place of a real installer.
            get("/downloads/{file}") {
                call.respondBytes("Stand-in installer ${call.parameters["file"]}\n".toByteArray(), ContentType.Application.OctetStream)
            }
            route("/{mode}") {
                get("healthcheck/liveness") {
                    val mode = call.mode() ?: return@get
                    call.json(HttpStatusCode.OK, JsonObject(mapOf("status" to JsonPrimitive("UP"), "mode" to JsonPrimitive(mode))))
                }
                post("versions/check") {
                    call.mode() ?: return@post
                    val body = call.jsonBody() ?: return@post
                    val version = body.string("version")
                    if (version.isNullOrBlank()) return@post call.invalid("version is required")
                    call.json(HttpStatusCode.OK, latestVersion(version))
                }
                post("transactions/verify") {
                    val mode = call.keyedMode() ?: return@post
                    val body = call.keepingBody() ?: return@post
                    val terminalId = body.string("terminal_id")!!
                    if (!call.knownTerminal(terminalId)) return@post
                    val payload = body["payload"] as? JsonObject ?: return@post call.invalid("payload is not a JSON object")
                    val amount = payload["amount"]
                    if (amount != null && amount != JsonNull && ((amount as? JsonPrimitive)?.doubleOrNull ?: -1.0) < 0) {
                        return@post call.invalid("payload.amount must be a number not below 0")
                    }
                    store.keep(Received("verify", mode, terminalId, call.clientHeaders(), body))
                    call.code(HttpStatusCode.OK, "SUCCESS", "allowed")
                }
                post("simulation") {
                    val mode = call.keyedMode() ?: return@post
                    val body = call.jsonBody() ?: return@post
                    call.simulate(mode, body)
                }
                get("commands") {
                    val mode = call.keyedMode() ?: return@get
                    val ids = call.request.queryParameters.getAll("terminal_ids").orEmpty().filter { it.isNotBlank() }
                    config.terminalIds?.let { known ->
                        if (ids.any { it !in known }) {
                            return@get call.code(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "invalid terminal id")
                        }
                    }
                    readCommandsFile()
                    call.json(HttpStatusCode.OK, JsonArray(store.take(mode, ids)))
                }
                for ((path, kind) in KEEPING_PATHS) {
                    post(path) { call.keep(kind) }
                }
                // Control endpoints of the stand-in itself (not part of the client's API).
                route("stub") {
                    post("commands") {
                        val mode = call.keyedMode() ?: return@post
                        val body = call.jsonElementBody() ?: return@post
                        val commands = (body as? JsonArray ?: JsonArray(listOf(body))).map { it as? JsonObject }
                        if (commands.any { it == null || commandProblem(it) != null }) {
                            return@post call.invalid(commands.firstNotNullOfOrNull { it?.let(::commandProblem) } ?: "a command must be a JSON object")
                        }
                        call.json(HttpStatusCode.Created, JsonArray(commands.map { queue(mode, it!!) }))
                    }
                    get("commands") {
                        val mode = call.keyedMode() ?: return@get
                        readCommandsFile()
                        call.json(HttpStatusCode.OK, JsonArray(store.queued(mode)))
                    }
                    get("received") {
                        val mode = call.keyedMode() ?: return@get
                        val kind = call.request.queryParameters["kind"]
                        call.json(HttpStatusCode.OK, JsonArray(store.received(kind, mode).map { it.toJson() }))
                    }
                }
            }
        }
    }

    // ---- keys, bodies and answers ----

    /** The mode named by the path, or a 404 when it is neither. Every request is noted with its headers here. */
    private suspend fun ApplicationCall.mode(): String? {
        store.seen(SeenRequest(request.httpMethod.value, request.path(), clientHeaders()))
        val mode = parameters["mode"]
        if (mode != INTEGRATION && mode != LIVE) {
            code(HttpStatusCode.NotFound, "DATA_NOT_FOUND", "unknown API base /$mode/")
            return null
        }
        return mode
    }

    /** The mode, if X-API-Key is the key of that mode (test key for integration, live key for live); else 401. */
    private suspend fun ApplicationCall.keyedMode(): String? {
        val mode = mode() ?: return null
        val expected = if (mode == INTEGRATION) config.testKey else config.liveKey
        if (request.headers["X-API-Key"] != expected) {
            code(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "invalid API key")
            return null
        }
        return mode
    }

    private fun ApplicationCall.clientHeaders(): Map<String, String> =
        CLIENT_HEADERS.mapNotNull { name -> request.headers[name]?.let { name to it } }.toMap()

    private suspend fun ApplicationCall.jsonElementBody(): JsonElement? {
        val element = runCatching { Json.parseToJsonElement(receiveText()) }.getOrNull()
        if (element == null) invalid("body is not JSON")
        return element
    }

    private suspend fun ApplicationCall.jsonBody(): JsonObject? {
        val element = jsonElementBody() ?: return null
        if (element !is JsonObject) invalid("body is not a JSON object")
        return element as? JsonObject
    }

    /** A `{"terminal_id": ..., "payload": ...}` body, or a 400. */
    private suspend fun ApplicationCall.keepingBody(): JsonObject? {
        val body = jsonBody() ?: return null
        if (body.string("terminal_id").isNullOrBlank()) {
            invalid("terminal_id is required")
            return null
        }
        if (!body.containsKey("payload")) {
            invalid("payload is required")
            return null
        }
        return body
    }

    private suspend fun ApplicationCall.knownTerminal(terminalId: String): Boolean {
        if (config.terminalIds == null || terminalId in config.terminalIds) return true
        code(HttpStatusCode.NotFound, "TID_NOT_FOUND", "invalid terminal id")
        return false
    }

    /** transactions, transactions/void, transactions/refund, callbacks, logs: keep the body, answer with a code. */
    private suspend fun ApplicationCall.keep(kind: String) {
        val mode = keyedMode() ?: return
        val body = keepingBody() ?: return
        val terminalId = body.string("terminal_id")!!
        if (!knownTerminal(terminalId)) return
        // The same body sent again (a retried upload) is answered as a duplicate and not kept twice; logs are all kept.
        if (kind != "logs" && store.isDuplicate(kind, mode, body)) {
            return code(HttpStatusCode.OK, "DUPLICATED_ERROR", "$kind already received")
        }
        store.keep(Received(kind, mode, terminalId, clientHeaders(), body))
        code(HttpStatusCode.OK, "SUCCESS", "$kind received")
    }

    /**
     * A payment worked out from the request: order_id kept (or made), a terminal_reference numbered per terminal,
     * the time now, and an outcome from the amount's whole part modulo 100 (see [DECLINES]); other amounts succeed.
     * Amount 0 with the order_id of an order simulated before answers that order's kept answer.
     */
    private suspend fun ApplicationCall.simulate(mode: String, body: JsonObject) {
        val terminalId = body.string("terminal_id")
        val paymentMethod = body.string("payment_method")
        val currency = body.string("currency")
        val amount = (body["amount"] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        val kept = body.string("order_id")?.takeIf { amount == 0.0 }?.let { simulatedOrders[mode to it] }
        when {
            terminalId.isNullOrBlank() -> return invalid("terminal_id is required")
            paymentMethod.isNullOrBlank() -> return invalid("payment_method is required")
            currency.isNullOrBlank() -> return invalid("currency is required")
            kept != null -> return json(HttpStatusCode.OK, kept)
            amount == null || amount <= 0.0 -> return invalid("amount must be a number above 0")
        }
        if (!knownTerminal(terminalId!!)) return

        val reference = synchronized(references) {
            val next = (references[terminalId] ?: 0L) + 1
            references[terminalId] = next
            next.toString().padStart(6, '0')
        }
        val decline = DECLINES[(amount!!.toLong() % 100).toInt()]
        val result = linkedMapOf<String, JsonElement>(
            "order_id" to JsonPrimitive(body.string("order_id") ?: "SIM-${simulationOrders.incrementAndGet()}"),
            "terminal_id" to JsonPrimitive(terminalId),
            "terminal_reference" to JsonPrimitive(reference),
            "payment_method" to JsonPrimitive(paymentMethod),
            "amount" to JsonPrimitive(amount),
            "currency" to JsonPrimitive(currency),
            "transaction_date" to JsonPrimitive(DATE_FORMAT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS))),
            "status" to JsonPrimitive(if (decline == null) "SUCCESS" else "FAILED"),
        )
        decline?.let {
            result["error_code"] = JsonPrimitive(it.first)
            result["message"] = JsonPrimitive(it.second)
        }
        val answer = JsonObject(result)
        simulatedOrders[mode to answer.string("order_id")!!] = answer
        store.keep(Received("simulation", mode, terminalId, clientHeaders(), body, answer))
        json(HttpStatusCode.OK, answer)
    }

    private fun latestVersion(version: String): JsonObject {
        val status = when {
            config.minVersion != null && compareVersions(version, config.minVersion) < 0 -> "FORCE_UPDATE"
            compareVersions(version, config.latestVersion) < 0 -> "UPDATE_AVAILABLE"
            else -> "UP_TO_DATE"
        }
        val notes = when (status) {
            "FORCE_UPDATE" -> "Version $version is no longer supported; install ${config.latestVersion}."
            "UPDATE_AVAILABLE" -> "Version ${config.latestVersion} is available (you have $version)."
            else -> "Version $version is the latest."
        }
        return JsonObject(
            mapOf(
                "status" to JsonPrimitive(status),
                "latest_version" to JsonPrimitive(config.latestVersion),
                "release_notes" to JsonPrimitive(notes),
                "download_url" to JsonPrimitive(config.downloadUrl),
            )
        )
    }

    private suspend fun ApplicationCall.json(status: HttpStatusCode, body: JsonElement) =
        respondText(body.toString(), ContentType.Application.Json, status)

    /** TransactionResponse / ErrorData shape: `{"code": ..., "message": ...}`. */
    private suspend fun ApplicationCall.code(status: HttpStatusCode, code: String, message: String) =
        json(status, JsonObject(mapOf("code" to JsonPrimitive(code), "message" to JsonPrimitive(message))))

    private suspend fun ApplicationCall.invalid(message: String) = code(HttpStatusCode.BadRequest, "INVALID_REQUEST", message)

    // ---- commands ----

    private fun commandProblem(command: JsonObject): String? = when {
        command.string("terminal_id").isNullOrBlank() -> "a command needs terminal_id"
        command.string("type") !in COMMAND_TYPES -> "a command type is one of $COMMAND_TYPES"
        command["payload"]?.let { it !is JsonObject && it != JsonNull } == true -> "a command payload is a JSON object"
        else -> null
    }

    /** Fills what the cloud sets itself: command_id, created, an empty payload; drops the stand-in's own "mode" key. */
    private fun completeCommand(command: JsonObject): JsonObject {
        commandProblem(command)?.let { throw IllegalArgumentException(it) }
        val complete = LinkedHashMap(command)
        complete.remove("mode")
        if (command.string("command_id").isNullOrBlank()) complete["command_id"] = JsonPrimitive(UUID.randomUUID().toString())
        if (command.string("created").isNullOrBlank()) {
            complete["created"] = JsonPrimitive(DATE_FORMAT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)))
        }
        if (command["payload"] == null || command["payload"] == JsonNull) complete["payload"] = JsonObject(emptyMap())
        return JsonObject(complete)
    }

    /**
     * Queues the lines added to the commands file since it was last read: one Command JSON object per line,
     * with an optional "mode" ("integration", the default, or "live"); blank lines and lines starting with # are skipped.
     */
    @Synchronized
    private fun readCommandsFile() {
        val file = config.commandsFile ?: return
        if (!file.isFile) return
        val stamp = file.lastModified() xor file.length()
        if (stamp == fileStamp) return
        fileStamp = stamp
        val lines = file.readLines()
        if (lines.size < fileLinesRead) fileLinesRead = 0 // the file was rewritten: read it again from the top
        for (line in lines.drop(fileLinesRead)) {
            val text = line.trim()
            if (text.isEmpty() || text.startsWith("#")) continue
            val command = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            val problem = command?.let(::commandProblem) ?: if (command == null) "not a JSON object" else null
            if (problem != null) {
                System.err.println("[cloud stand-in] ${file.name}: skipped line ($problem): $text")
                continue
            }
            queue(if (command!!.string("mode") == LIVE) LIVE else INTEGRATION, command)
        }
        fileLinesRead = lines.size
    }

    companion object {
        const val INTEGRATION = "integration"
        const val LIVE = "live"
        private const val PASSWORD = "changeit"
        private val CLIENT_HEADERS = listOf("X-API-Key", "version", "platform", "app_ID", "app_version")
        private val KEEPING_PATHS = listOf(
            "transactions" to "transactions",
            "transactions/void" to "void",
            "transactions/refund" to "refund",
            "callbacks" to "callbacks",
            "logs" to "logs",
        )
        val COMMAND_TYPES = listOf("PAY", "VOID", "REFUND", "PRINT_RECEIPT", "SETTLE")

        /** Whole amount modulo 100 -> (ErrorCode name, message) for a declined simulation. */
        val DECLINES = mapOf(
            51 to ("DECLINED_BY_ISSUER" to "declined by issuer"),
            52 to ("INSUFFICIENT_FUNDS" to "insufficient funds"),
            54 to ("CARD_EXPIRED" to "card expired"),
        )
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

        /** Compares dotted versions number by number ("1.10.0" > "1.9.2"); parts that are not numbers count as 0. */
        fun compareVersions(a: String, b: String): Int {
            val left = a.split('.', '-', '+').map { it.toIntOrNull() ?: 0 }
            val right = b.split('.', '-', '+').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(left.size, right.size)) {
                val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            return 0
        }
    }
}

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
