// Stand-in for the maker's cloud API (what the sdk's InternalNetworkService calls): the in-memory state it keeps.
// What it received (transactions, voids, refunds, callbacks, logs, verifications, simulations), the request headers
// it saw, and the commands queued per mode until a terminal id asks for them once.
package co.galnoren.terminal.stubs.cloud

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant

/** One body received on a keeping endpoint, with the headers it came with and (for a simulation) the answer given. */
data class Received(
    val kind: String,
    val mode: String,
    val terminalId: String?,
    val headers: Map<String, String>,
    val body: JsonElement,
    val answer: JsonElement? = null,
    val at: Instant = Instant.now(),
) {
    val payload: JsonElement? get() = (body as? JsonObject)?.get("payload")

    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "kind" to JsonPrimitive(kind),
            "mode" to JsonPrimitive(mode),
            "terminal_id" to JsonPrimitive(terminalId),
            "headers" to JsonObject(headers.mapValues { JsonPrimitive(it.value) }),
            "body" to body,
            "answer" to (answer ?: JsonNull),
            "at" to JsonPrimitive(at.toString()),
        )
    )
}

/** One request line seen (every endpoint, GETs included): method, path and the client headers. */
data class SeenRequest(val method: String, val path: String, val headers: Map<String, String>)

class CloudStore {
    private val lock = Any()
    private val received = mutableListOf<Received>()
    private val requests = ArrayDeque<SeenRequest>()
    private val queues = mutableMapOf<String, MutableList<JsonObject>>()
    private val delivered = mutableListOf<Pair<String, JsonObject>>()

    fun keep(record: Received) = synchronized(lock) { received += record }

    /** True when the same terminal already sent this exact body on this kind of endpoint. */
    fun isDuplicate(kind: String, mode: String, body: JsonElement): Boolean = synchronized(lock) {
        received.any { it.kind == kind && it.mode == mode && it.body == body }
    }

    fun received(kind: String? = null, mode: String? = null): List<Received> = synchronized(lock) {
        received.filter { (kind == null || it.kind == kind) && (mode == null || it.mode == mode) }
    }

    fun seen(request: SeenRequest) = synchronized(lock) {
        requests.addLast(request)
        while (requests.size > MAX_REQUESTS) requests.removeFirst()
    }

    fun requests(): List<SeenRequest> = synchronized(lock) { requests.toList() }

    fun enqueue(mode: String, command: JsonObject) = synchronized(lock) {
        queues.getOrPut(mode) { mutableListOf() } += command
    }

    fun queued(mode: String): List<JsonObject> = synchronized(lock) { queues[mode].orEmpty().toList() }

    /** Takes out (once) every queued command of [mode] whose terminal_id is one of [terminalIds], in queue order. */
    fun take(mode: String, terminalIds: Collection<String>): List<JsonObject> = synchronized(lock) {
        val queue = queues[mode] ?: return emptyList()
        val taken = queue.filter { it["terminal_id"]?.jsonPrimitive?.contentOrNull in terminalIds }
        queue.removeAll(taken)
        delivered += taken.map { mode to it }
        taken
    }

    fun delivered(mode: String): List<JsonObject> = synchronized(lock) {
        delivered.filter { it.first == mode }.map { it.second }
    }

    fun clear() = synchronized(lock) {
        received.clear()
        requests.clear()
        queues.clear()
        delivered.clear()
    }

    private companion object {
        const val MAX_REQUESTS = 500
    }
}
