/*
 * Stand-in for an Atom EDC terminal (replaces the real device on the network).
 *
 * Wire, as the sdk's AtomWebSocketService speaks it: plain TCP (port 8020 by default), one JSON
 * request line in, one JSON reply line out, then the connection is closed.
 * Request keys: tranxType, amount, merchant_transID, invoiceNo, numberOfCopies.
 * Reply: {"appVer", "Code", "Desc", "merchant_transID", "tranxType", "Response"}, where Code "200"
 * is success and other codes are the terminal's error codes (201-417); Response is the transaction
 * detail (object), the settlement rows (array) or a text.
 *
 * It answers from the request: a sale (SALE, KEY_PAYMENT_QR, PREAUTH) is approved with its amount
 * and an invoice number, approval code and reference number made here; VOID, PRNT_TRANX, QUERY and
 * KEY_CHECK_QR_STATUS find what it approved; PRNT_LAST_TRANX takes the last one; SETTLE totals the
 * open batch and clears it. What it can't serve gets an error code.
 *
 * Run: main(--port N); tests: AtomTerminalStub(0).start(), then .port and .close().
 */
package co.galnoren.terminal.stubs.atom

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AtomTerminalStub(
    private val requestedPort: Int = DEFAULT_PORT,
    private val bindAddress: InetAddress = InetAddress.getLoopbackAddress(),
    private val terminalId: String = "ATOM0001",
    private val merchantId: String = "000000000000001",
) : Closeable {

    /** One approved transaction of the open batch. */
    private data class Approved(
        val invoiceNo: String,
        val merchantTransId: String?,
        val tranxType: String,
        val amount: Long,
        val approveCode: String,
        val refNo: String,
        val dateTime: String,
        var voided: Boolean = false,
    )

    private class AtomError(val code: Int, val desc: String) : Exception(desc)

    private var server: ServerSocket? = null
    private val batch = mutableListOf<Approved>()
    private var lastInvoice = 0
    private var batchNo = 1

    /** The bound port (useful when started with port 0). */
    val port: Int get() = server?.localPort ?: requestedPort

    fun start(): AtomTerminalStub {
        val socket = ServerSocket(requestedPort, 50, bindAddress)
        server = socket
        thread(name = "atom-stub-accept", isDaemon = true) {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: SocketException) {
                    break
                }
                thread(name = "atom-stub-conn", isDaemon = true) { serve(client) }
            }
        }
        return this
    }

    override fun close() {
        server?.close()
    }

    private fun serve(client: Socket): Unit = client.use {
        val reader = it.getInputStream().bufferedReader(Charsets.UTF_8)
        // A connection with no request line (a connection test) is just closed.
        val line = reader.readLine() ?: return
        val reply = answer(line)
        val out = it.getOutputStream()
        out.write((reply.toString() + "\n").toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** Builds the reply line for one request line. */
    fun answer(line: String): JsonObject {
        val request = try {
            Json.parseToJsonElement(line).jsonObject
        } catch (_: Exception) {
            return reply(null, null, 201, "Invalid parameter", null)
        }
        val type = request.text("tranxType")
        val merchantTransId = request.text("merchant_transID")
        return try {
            val response = synchronized(this) { handle(type, merchantTransId, request) }
            reply(type, merchantTransId, 200, "Success", response)
        } catch (e: AtomError) {
            reply(type, merchantTransId, e.code, e.desc, null)
        }
    }

    private fun handle(type: String?, merchantTransId: String?, request: JsonObject): JsonElement =
        when (type) {
            "SALE", "KEY_PAYMENT_QR", "PREAUTH" -> {
                val amount = request.text("amount")?.toBigDecimalOrNull()
                if (amount == null || amount.signum() <= 0) throw AtomError(207, "Incorrect amount")
                val approved = Approved(
                    invoiceNo = (++lastInvoice).toString().padStart(6, '0'),
                    merchantTransId = merchantTransId,
                    tranxType = type,
                    amount = amount.toLong(),
                    approveCode = (1..6).map { "0123456789ABCDEF"[Random.nextInt(16)] }.joinToString(""),
                    refNo = (1..12).map { Random.nextInt(10) }.joinToString(""),
                    dateTime = now(),
                )
                batch += approved
                detail(approved, type)
            }

            "VOID" -> {
                val approved = find(request.text("invoiceNo"))
                if (approved.voided) throw AtomError(417, "Void transaction failed")
                approved.voided = true
                detail(approved, type)
            }

            "PRNT_TRANX", "QUERY", "KEY_CHECK_QR_STATUS" -> {
                val invoiceNo = request.text("invoiceNo")
                val approved = if (invoiceNo != null) find(invoiceNo) else
                    batch.lastOrNull { it.merchantTransId != null && it.merchantTransId == merchantTransId }
                        ?: throw AtomError(401, "No matching invoiceNo found")
                detail(approved, approved.tranxType)
            }

            "PRNT_LAST_TRANX" -> {
                val approved = batch.lastOrNull() ?: throw AtomError(225, "No transaction found")
                detail(approved, approved.tranxType)
            }

            "SETTLE" -> settle(merchantTransId)
            "TEST", "INITIALIZE" -> JsonPrimitive("OK")
            else -> throw AtomError(230, "Transaction not permitted")
        }

    private fun find(invoiceNo: String?): Approved =
        batch.firstOrNull { invoiceNo != null && it.invoiceNo == invoiceNo }
            ?: throw AtomError(401, "No matching invoiceNo found")

    private fun settle(merchantTransId: String?): JsonArray {
        val success = batch.filter { !it.voided }
        val voided = batch.filter { it.voided }
        if (success.isEmpty()) throw AtomError(416, "Settlement batch has no successful transactions")
        val row = buildJsonObject {
            put("bankCode", "ATOM")
            put("batchNo", batchNo.toString().padStart(6, '0'))
            put("isClearBatch", "true")
            put("isoResponseCode", "00")
            put("merchantId", merchantId)
            put("merchant_transID", merchantTransId)
            put("quantity", batch.size.toString())
            put("terminalId", terminalId)
            put("totalAmount", success.sumOf { it.amount }.toString())
            put("totalAmountSuccess", success.sumOf { it.amount }.toString())
            put("totalAmountVoid", voided.sumOf { it.amount }.toString())
            put("totalAmountRefund", "0")
            put("totalTransSuccess", success.size.toString())
            put("totalTransVoid", voided.size.toString())
            put("totalTransRefund", "0")
            put("transDateTime", now())
        }
        batch.clear()
        batchNo++
        return JsonArray(listOf(row))
    }

    private fun detail(approved: Approved, type: String): JsonObject = buildJsonObject {
        put("approveCode", approved.approveCode)
        put("batchNo", batchNo.toString().padStart(6, '0'))
        put("cardType", if (approved.tranxType == "KEY_PAYMENT_QR") "QR" else "VISA")
        put("invoiceNo", approved.invoiceNo)
        put("isoResponseCode", "00")
        put("merchantId", merchantId)
        put("merchant_transID", approved.merchantTransId)
        put("refNo", approved.refNo)
        put("terminalId", terminalId)
        put("totalAmount", approved.amount.toString())
        put("traceNo", approved.invoiceNo)
        put("transDateTime", approved.dateTime)
        put("transactionType", type)
    }

    private fun reply(type: String?, merchantTransId: String?, code: Int, desc: String, response: JsonElement?) =
        buildJsonObject {
            put("appVer", "stub-1")
            put("Code", code.toString())
            put("Desc", desc)
            put("merchant_transID", merchantTransId)
            put("tranxType", type)
            put("Response", response ?: JsonNull)
        }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun now(): String = LocalDateTime.now().format(DATE_TIME)

    companion object {
        const val DEFAULT_PORT = 8020
        private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

/** `--port N` (default 8020) and `--host A` (default 127.0.0.1). Runs until killed. */
fun main(args: Array<String>) {
    val port = args.valueOf("--port")?.toInt() ?: AtomTerminalStub.DEFAULT_PORT
    val host = InetAddress.getByName(args.valueOf("--host") ?: "127.0.0.1")
    val stub = AtomTerminalStub(port, host).start()
    println("Atom terminal stand-in listening on ${host.hostAddress}:${stub.port} (TCP, JSON lines)")
    Thread.currentThread().join()
}

private fun Array<String>.valueOf(name: String): String? = indexOf(name).takeIf { it >= 0 }?.let { getOrNull(it + 1) }
