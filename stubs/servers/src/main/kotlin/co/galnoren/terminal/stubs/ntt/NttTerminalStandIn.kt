// Stand-in for an NTT EDC payment terminal, run on this machine: plain TCP, one line of flat XML in
// (<request><key>value</key>...</request>) and one line of flat XML out (<response>...</response>), then the
// connection closes. It approves sales from the request (amount, a trace/invoice number and reference it makes),
// voids and looks up what it approved, settles its batch, and answers with a response_code other than "00"
// what it can't serve. Also the in-process handle the tests start on a given port.
package co.galnoren.terminal.stubs.ntt

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.concurrent.thread
import kotlin.random.Random

class NttTerminalStandIn(
    port: Int = DEFAULT_PORT,
    val terminalId: String = "NTT00001",
    val merchantId: String = "000000000123456",
    host: String = "127.0.0.1",
) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName(host))

    /** The port it listens on (the one asked for, or the one picked when 0 was asked). */
    val port: Int get() = server.localPort

    /** One approved transaction of the open batch. */
    private class Approved(
        val invoiceNo: String,
        val posRefNo: String,
        val type: String,
        val tradeType: String,
        val amount: BigDecimal,
        val transactionId: String,
        val cardNo: String?,
        val cardType: String?,
        val approvalCode: String?,
        var voided: Boolean = false,
        var completed: Boolean = false,
    )

    private val batch = mutableListOf<Approved>()
    private var lastTrace = 0

    /** Every request line it has received, oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): NttTerminalStandIn {
        thread(isDaemon = true, name = "ntt-stand-in-$port") {
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (e: SocketException) {
                    break
                }
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    override fun close() {
        server.close()
    }

    private fun serve(socket: Socket) = socket.use {
        it.soTimeout = 30_000
        val line = try {
            BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8)).readLine()
        } catch (e: Exception) {
            null
        } ?: return
        requests += line
        val writer = OutputStreamWriter(it.getOutputStream(), Charsets.UTF_8)
        writer.write(answer(line) + "\n")
        writer.flush()
    }

    /** Works out the reply line for one request line. */
    fun answer(line: String): String {
        val request = readFlatXml(line)
        val type = request["transaction_type"]
            ?: return reply(request, null, "ER", "INVALID MESSAGE")
        return synchronized(this) {
            when (type) {
                "TEST" -> reply(request, type, "00", "TEST OK")
                "SALE", "PREAUTH" -> approvePayment(request, type)
                "PRECOMP" -> completePreAuth(request)
                "VOID" -> void(request)
                "QUERY" -> query(request)
                "SETTLEMENT" -> settle(request)
                else -> reply(request, type, "12", "INVALID TRANSACTION TYPE")
            }
        }
    }

    /**
     * Every request that passes these format checks is approved at once: no card or customer step
     * is awaited and there is no path that declines for the card or the funds, whereas a real
     * payment terminal waits for the card and can be declined by the issuer.
     */
    private fun approvePayment(request: Map<String, String?>, type: String): String {
        val posRefNo = request["pos_ref_no"]
        if (posRefNo.isNullOrBlank()) return reply(request, type, "30", "FORMAT ERROR: POS_REF_NO")
        val amount = request["amount"]?.let(::parseAmount)
            ?: return reply(request, type, "13", "INVALID AMOUNT")
        val tradeType = request["trade_type"] ?: "CARD"
        if (tradeType !in TRADE_TYPES) return reply(request, type, "12", "INVALID TRADE TYPE")
        if (tradeType == "MULTIIPP" && type != "SALE") return reply(request, type, "12", "INSTALLMENT IS SALE ONLY")
        val serviceType = request["service_type"]
        if (serviceType != null && (serviceType !in SERVICE_TYPES || tradeType in CARD_TYPES)) {
            return reply(request, type, "12", "INVALID SERVICE TYPE")
        }
        val approved = record(posRefNo, type, tradeType, amount)
        val installment = if (tradeType == "MULTIIPP") {
            mapOf(
                "ipp_term" to IPP_TERM.toString(),
                "monthly_due" to amount.divide(BigDecimal(IPP_TERM), 2, RoundingMode.UP).toPlainString(),
                "total_due" to approved.amount.toPlainString(),
            )
        } else emptyMap()
        return reply(approved, type, "00", "APPROVED", installment)
    }

    private fun completePreAuth(request: Map<String, String?>): String {
        val preAuth = batch.firstOrNull { it.type == "PREAUTH" && it.invoiceNo == request["invoice_no"] && !it.voided }
            ?: return reply(request, "PRECOMP", "25", "PRE-AUTHORIZATION NOT FOUND")
        if (preAuth.completed) return reply(request, "PRECOMP", "94", "ALREADY COMPLETED")
        val amount = request["amount"]?.let(::parseAmount)
        if (amount == null || amount > preAuth.amount) return reply(request, "PRECOMP", "13", "INVALID AMOUNT")
        preAuth.completed = true
        val completion = record(request["pos_ref_no"] ?: preAuth.posRefNo, "PRECOMP", preAuth.tradeType, amount)
        return reply(completion, "PRECOMP", "00", "APPROVED")
    }

    private fun void(request: Map<String, String?>): String {
        val invoiceNo = request["invoice_no"]
        if (invoiceNo.isNullOrBlank()) return reply(request, "VOID", "30", "FORMAT ERROR: INVOICE_NO")
        val original = batch.firstOrNull { it.invoiceNo == invoiceNo }
            ?: return reply(request, "VOID", "25", "TRANSACTION NOT FOUND")
        if (original.voided) return reply(request, "VOID", "VD", "ALREADY VOIDED")
        original.voided = true
        return reply(original, "VOID", "00", "VOID APPROVED", posRefNo = request["pos_ref_no"])
    }

    private fun query(request: Map<String, String?>): String {
        val invoiceNo = request["invoice_no"]
        val found = if (!invoiceNo.isNullOrBlank()) {
            batch.firstOrNull { it.invoiceNo == invoiceNo }
        } else {
            batch.lastOrNull { it.posRefNo == request["pos_ref_no"] }
        } ?: return reply(request, "QUERY", "25", "TRANSACTION NOT FOUND")
        return reply(found, "QUERY", "00", if (found.voided) "VOIDED" else "APPROVED")
    }

    private fun settle(request: Map<String, String?>): String {
        val open = batch.filter { !it.voided && it.type != "PREAUTH" }
        if (open.isEmpty()) return reply(request, "SETTLEMENT", "NE", "NO TRANSACTIONS TO SETTLE")
        val total = open.fold(BigDecimal.ZERO.setScale(2)) { sum, it -> sum + it.amount }
        batch.clear()
        return line(
            "transaction_type" to "SETTLEMENT",
            "amount" to total.toPlainString(),
            "response_code" to "00",
            "response_msg" to "SETTLED ${open.size}",
            "terminal_id" to terminalId,
            "merchant_id" to merchantId,
        )
    }

    /**
     * The card details are invented here: a masked number that starts with 4 and ends in four
     * random digits, the type "VISA" and a random six-digit approval code, whereas a real terminal
     * reads them from the card and gets the approval code from the issuer.
     */
    private fun record(posRefNo: String, type: String, tradeType: String, amount: BigDecimal): Approved {
        lastTrace = lastTrace % 999_999 + 1
        val invoiceNo = lastTrace.toString().padStart(6, '0')
        val card = tradeType in CARD_TYPES
        return Approved(
            invoiceNo = invoiceNo,
            posRefNo = posRefNo,
            type = type,
            tradeType = tradeType,
            amount = amount,
            transactionId = terminalId + invoiceNo,
            cardNo = if (card) "4" + "*".repeat(11) + Random.nextInt(1000, 10000) else null,
            cardType = if (card) "VISA" else null,
            approvalCode = if (card) Random.nextInt(0, 1_000_000).toString().padStart(6, '0') else null,
        ).also { batch += it }
    }

    private fun reply(
        approved: Approved,
        type: String,
        code: String,
        message: String,
        extra: Map<String, String> = emptyMap(),
        posRefNo: String? = null,
    ): String = line(
        "pos_ref_no" to (posRefNo ?: approved.posRefNo),
        "transaction_type" to type,
        "trade_type" to approved.tradeType,
        "amount" to approved.amount.toPlainString(),
        "response_code" to code,
        "response_msg" to message,
        "terminal_id" to terminalId,
        "merchant_id" to merchantId,
        "transaction_id" to approved.transactionId,
        "invoice_no" to approved.invoiceNo,
        "card_no" to approved.cardNo,
        "card_type" to approved.cardType,
        "card_approval_code" to approved.approvalCode,
        *extra.toList().toTypedArray(),
    )

    /** A refusal: the request's own keys echoed with the code and message. */
    private fun reply(request: Map<String, String?>, type: String?, code: String, message: String): String = line(
        "pos_ref_no" to request["pos_ref_no"],
        "transaction_type" to type?.takeIf { it in TRANSACTION_TYPES },
        "trade_type" to request["trade_type"]?.takeIf { it in TRADE_TYPES },
        "amount" to request["amount"]?.let(::parseAmount)?.toPlainString(),
        "response_code" to code,
        "response_msg" to message,
        "terminal_id" to terminalId,
        "merchant_id" to merchantId,
        "invoice_no" to request["invoice_no"],
    )

    companion object {
        const val DEFAULT_PORT = 7010
        private const val IPP_TERM = 10
        private val TRANSACTION_TYPES = setOf("SALE", "PREAUTH", "VOID", "QUERY", "PRECOMP")
        private val CARD_TYPES = setOf("CARD", "MULTIIPP")
        private val SERVICE_TYPES = setOf("SCAN", "SHOWQR")
        private val TRADE_TYPES = CARD_TYPES + setOf(
            "ALIPAY+", "WECHATPAYCIL", "WECHATPAYOCGT", "TRUEMONEY", "LINEPAY", "SHOPEE", "BBL QRCS",
            "THAIQRCODE", "ATOME", "SABUYMONEY", "MAXME",
        )
        private val AMOUNT = Regex("""\d{1,10}\.\d{2}""")
        private val LEAF = Regex("""<([A-Za-z_][\w.\-]*)\s*>([^<]*)</\1\s*>""")
        private val EMPTY = Regex("""<([A-Za-z_][\w.\-]*)\s*/>""")

        /** An amount as the terminal takes it: digits, a point and two decimals, above zero. */
        private fun parseAmount(text: String): BigDecimal? =
            text.trim().takeIf { AMOUNT.matches(it) }?.let(::BigDecimal)?.takeIf { it.signum() > 0 }

        /** The leaf elements of one flat XML line; an empty element reads as null. */
        fun readFlatXml(line: String): Map<String, String?> {
            val values = linkedMapOf<String, String?>()
            EMPTY.findAll(line).forEach { values[it.groupValues[1]] = null }
            LEAF.findAll(line).forEach { values[it.groupValues[1]] = unescape(it.groupValues[2]) }
            return values
        }

        /** One reply line of flat XML; null values are left out. */
        fun line(vararg values: Pair<String, String?>): String =
            values.filter { it.second != null }
                .joinToString("", "<response>", "</response>") { (key, value) -> "<$key>${escape(value!!)}</$key>" }

        private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        private fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
    }
}

/**
 * Starts the stand-in NTT terminal. Options: --port=7010 --tid=NTT00001 --mid=000000000123456 --host=127.0.0.1
 */
fun main(args: Array<String>) {
    val options = args.filter { it.startsWith("--") }
        .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val standIn = NttTerminalStandIn(
        port = options["port"]?.toInt() ?: NttTerminalStandIn.DEFAULT_PORT,
        terminalId = options["tid"] ?: "NTT00001",
        merchantId = options["mid"] ?: "000000000123456",
        host = options["host"] ?: "127.0.0.1",
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    println("NTT stand-in terminal ${standIn.terminalId} on ${options["host"] ?: "127.0.0.1"}:${standIn.port}")
    Thread.currentThread().join()
}
