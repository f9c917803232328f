/*
 * Stand-in for an SHC EDC terminal (replaces the real device on the network).
 *
 * Wire, as the sdk's SHCWebSocketService speaks it: HTTP POST of a JSON object to
 * http://<ip>:<port>/ (port 8090 by default), answered with one JSON object. An empty body (the
 * gateway's connection test) is answered with {}.
 * Request keys: TransactionType ("0".."12"), TransactionAmount, PosReference, ProductCode,
 * TransactionInvoice, TransactionRefId, TransactionRRN, TransactionApprovalCode.
 * Reply keys: ResponseCode ("00" approved), ResponseDescription, TransactionType and the
 * Transaction* (or Settlement*) fields.
 *
 * It answers from the request: a sale ("1", "7" e-wallet, "4" pre-auth, "5" sale completion,
 * "11" MOTO, "12" EPP) is approved with its amount and an invoice, RRN, approval code and (for
 * e-wallet) a reference id made here; voids ("2", "6", "8", "10") find what it approved; "3"/"9"
 * settle the open card / e-wallet batch and clear it; "0" ends the session. What it can't serve
 * gets a response code: SHC001 (no such transaction), SHC007 (unsupported type), 13 (bad amount),
 * E1 (unreadable request).
 *
 * Run: main(--port N); tests: SHCTerminalStub(0).start(), then .port and .close().
 */
package co.galnoren.terminal.stubs.shc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class SHCTerminalStub(
    private val requestedPort: Int = DEFAULT_PORT,
    private val bindAddress: InetAddress = InetAddress.getLoopbackAddress(),
    private val terminalId: String = "SHC00001",
    private val merchantId: String = "000000000000001",
) : Closeable {

    /** One approved transaction of the open batch. */
    private data class Approved(
        val type: String,
        val ewallet: Boolean,
        val amount: BigDecimal,
        val posReference: String?,
        val invoice: String,
        val rrn: String,
        val approvalCode: String,
        val refId: String?,
        val dateTime: String,
        var voided: Boolean = false,
    )

    private class SHCError(val code: String, val description: String) : Exception(description)

    private var server: HttpServer? = null
    private val batch = mutableListOf<Approved>()
    private var lastInvoice = 0
    private var batchNo = 1

    /** The bound port (useful when started with port 0). */
    val port: Int get() = server?.address?.port ?: requestedPort

    fun start(): SHCTerminalStub {
        val http = HttpServer.create(InetSocketAddress(bindAddress, requestedPort), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "shc-stub").apply { isDaemon = true } }
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
    }

    private fun serve(exchange: HttpExchange): Unit = exchange.use {
        val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = if (it.requestMethod != "POST") {
            error("", "SHC007", "Unsupported request")
        } else {
            answer(body)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    /** Builds the reply for one request body. */
    fun answer(body: String): JsonObject {
        if (body.isBlank()) return JsonObject(emptyMap())
        val request = try {
            Json.parseToJsonElement(body).jsonObject
        } catch (_: Exception) {
            return error(null, "E1", "Invalid request")
        }
        val type = request.text("TransactionType")
        return try {
            synchronized(this) { handle(type, request) }
        } catch (e: SHCError) {
            error(type, e.code, e.description)
        }
    }

    private fun handle(type: String?, request: JsonObject): JsonObject = when (type) {
        "0" -> buildJsonObject {
            put("ResponseCode", "00")
            put("ResponseDescription", "SESSION TERMINATED")
            put("TransactionType", type)
        }

        "1", "4", "7", "11", "12" -> approved(approve(type, request, ewallet = type == "7"), type)

        "5" -> {
            // Completes an approved pre-authorisation, found by its invoice.
            val preAuth = find(request.text("TransactionInvoice")) { it.type == "4" }
            preAuth.voided = true
            approved(approve(type, request, ewallet = false), type)
        }

        "2", "6", "10" -> {
            val original = find(request.text("TransactionInvoice")) { !it.ewallet && it.type in SALE_OF.getValue(type) }
            original.voided = true
            approved(original, type)
        }

        "8" -> {
            val refId = request.text("TransactionRefId")
            val original = batch.firstOrNull { it.ewallet && !it.voided && refId != null && it.refId == refId }
                ?: throw SHCError("SHC001", "TRANSACTION NOT FOUND")
            original.voided = true
            approved(original, type)
        }

        "3", "9" -> settle(type, ewallet = type == "9")
        else -> throw SHCError("SHC007", "UNSUPPORTED TRANSACTION TYPE")
    }

    private fun approve(type: String, request: JsonObject, ewallet: Boolean): Approved {
        val amount = request.text("TransactionAmount")?.toBigDecimalOrNull()
        if (amount == null || amount.signum() <= 0) throw SHCError("13", "INVALID AMOUNT")
        val invoice = (++lastInvoice).toString().padStart(6, '0')
        val approved = Approved(
            type = type,
            ewallet = ewallet,
            amount = amount.setScale(2, RoundingMode.DOWN),
            posReference = request.text("PosReference"),
            invoice = invoice,
            rrn = digits(12),
            approvalCode = digits(6),
            refId = if (ewallet) "EW" + digits(14) else null,
            dateTime = now(),
        )
        batch += approved
        return approved
    }

    private fun find(invoice: String?, matches: (Approved) -> Boolean): Approved =
        batch.firstOrNull { invoice != null && it.invoice == invoice && !it.voided && matches(it) }
            ?: throw SHCError("SHC001", "TRANSACTION NOT FOUND")

    private fun settle(type: String, ewallet: Boolean): JsonObject {
        val open = batch.filter { it.ewallet == ewallet && !it.voided && it.type != "4" }
        if (batch.none { it.ewallet == ewallet }) throw SHCError("SHC001", "NO TRANSACTION TO SETTLE")
        val reply = buildJsonObject {
            put("ResponseCode", "00")
            put("ResponseDescription", "SETTLEMENT SUCCESSFUL")
            put("TransactionType", type)
            put("SettlementAmount", open.fold(BigDecimal.ZERO) { sum, it -> sum + it.amount }.setScale(2).toPlainString())
            put("SettlementMID", merchantId)
            put("SettlementTID", terminalId)
            put("SettlementBatchNo", batchNo.toString().padStart(6, '0'))
            put("SettlementDateTime", now())
        }
        batch.removeAll { it.ewallet == ewallet }
        batchNo++
        return reply
    }

    private fun approved(approved: Approved, type: String): JsonObject = buildJsonObject {
        put("ResponseCode", "00")
        put("ResponseDescription", "APPROVED")
        put("TransactionType", type)
        put("TransactionAmount", approved.amount.toPlainString())
        put("TransactionMID", merchantId)
        put("TransactionTID", terminalId)
        put("TransactionSTN", approved.invoice)
        put("TransactionRRN", approved.rrn)
        put("TransactionBatchNo", batchNo.toString().padStart(6, '0'))
        put("TransactionApprovalCode", approved.approvalCode)
        put("TransactionInvoice", approved.invoice)
        put("TransactionDateTime", approved.dateTime)
        put("PosReference", approved.posReference)
        if (approved.ewallet) {
            put("TransactionRefId", approved.refId)
        } else {
            put("TransactionCardNo", "411111******1111")
            put("TransactionApplicationLabel", "VISA CREDIT")
            put("TransactionEntryType", "CHIP")
        }
    }

    private fun error(type: String?, code: String, description: String): JsonObject = buildJsonObject {
        put("ResponseCode", code)
        put("ResponseDescription", description)
        type?.takeIf { it in KNOWN_TYPES }?.let { put("TransactionType", it) }
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun digits(n: Int): String = (1..n).map { Random.nextInt(10) }.joinToString("")

    private fun now(): String = LocalDateTime.now().format(DATE_TIME)

    companion object {
        const val DEFAULT_PORT = 8090
        private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** The sale types each card void type cancels. */
        private val SALE_OF = mapOf("2" to setOf("1", "11", "12"), "6" to setOf("4"), "10" to setOf("5"))
        private val KNOWN_TYPES = (0..12).map { it.toString() }.toSet()
    }
}

/** `--port N` (default 8090) and `--host A` (default 127.0.0.1). Runs until killed. */
fun main(args: Array<String>) {
    val port = args.valueOf("--port")?.toInt() ?: SHCTerminalStub.DEFAULT_PORT
    val host = InetAddress.getByName(args.valueOf("--host") ?: "127.0.0.1")
    val stub = SHCTerminalStub(port, host).start()
    println("SHC terminal stand-in listening on http://${host.hostAddress}:${stub.port}/ (HTTP POST, JSON)")
    Thread.currentThread().join()
}

private fun Array<String>.valueOf(name: String): String? = indexOf(name).takeIf { it >= 0 }?.let { getOrNull(it + 1) }
