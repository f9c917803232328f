// Stand-in BRI EDC terminal (stubs): what the terminal does with one decrypted request. It keeps
// the transactions it approved in this run (trace numbers, approval codes, QRIS references, the
// open batch) and answers each action from the request and that ledger, in the terminal's reply
// format: one JSON object of strings ("N/A" where a field does not apply), or one of the
// terminal's plain-text refusals.
package co.galnoren.terminal.stubs.bri

import java.math.BigDecimal
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class BriTerminalLedger(
    private val tid: String,
    private val mid: String,
    private val edcAddress: String,
) {
    private enum class State { APPROVED, VOIDED, REFUNDED }

    private class Record(
        val action: String,
        val trxId: String?,
        val method: String,
        val amount: BigDecimal,
        val trace: Int,
        val approval: String,
        val batch: Int,
        val reffId: String,
        val referenceNumber: String,
        val date: String,
        val plan: String?,
        val period: String?,
    ) {
        var state = State.APPROVED
        var settled = false
        val isQris get() = method == QRIS
    }

    private val records = mutableListOf<Record>()
    private val verifications = mutableListOf<Record>()
    private var nextTrace = 1
    private var batch = 1
    private val random = SecureRandom()

    /** Answers one request; [request] is the decrypted JSON object the gateway sent. */
    @Synchronized
    fun answer(request: JsonObject): String {
        val action = request.text(ACTION) ?: return DATA_MISMATCH
        return when (action) {
            "Sale", "Contactless", "Cicilan" -> pay(action, request)
            "Card Verification" -> verify(request)
            "Sale Completion" -> complete(request)
            "Void" -> void(request)
            "Refund Qris" -> refund(request)
            "Check Trx" -> check(action, request, records.plus(verifications).lastOrNull { it.trxId == request.text(TRX_ID) })
            "Check Status" -> check(action, request, findByReference(request.text(REFERENCE_NUMBER)))
            // A Contactless sale is kept as a purchase; a reprint for "contactless" finds it by its action.
            "Reprint Last" -> reprint(action, request, records.lastOrNull {
                request.method() == null || it.method == request.method() || (request.method() == CONTACTLESS && it.action == "Contactless")
            })
            "Reprint Any" -> reprint(action, request, records.lastOrNull { it.trace == request.text(TRACE_NUMBER)?.toIntOrNull() })
            "Settlement" -> settle(request)
            else -> DATA_MISMATCH
        }
    }

    private fun pay(action: String, request: JsonObject): String {
        val method = request.method() ?: PURCHASE
        if (method !in listOf(PURCHASE, QRIS, BRIZZI) || (action != "Sale" && method != PURCHASE)) return DATA_MISMATCH
        val trxId = request.text(TRX_ID) ?: return DATA_MISMATCH
        if (action == "Cicilan" && (request.text(PLAN) == null || request.text(PERIOD) == null)) return DATA_MISMATCH
        val amount = request.amount()
            ?: return decline(action, request, "-01 TC - Proses gagal", "Nominal tidak valid")
        if (records.any { it.trxId == trxId && it.state == State.APPROVED }) {
            return decline(action, request, "00", "Trx ID sudah digunakan")
        }
        val record = approve(action, trxId, method, amount, request)
        records += record
        return reply(action, record, request, if (record.isQris) "paid" else "success", "00", "Transaksi berhasil")
    }

    /** A card verification holds an approval that a later Sale Completion turns into a sale. */
    private fun verify(request: JsonObject): String {
        val action = "Card Verification"
        val trxId = request.text(TRX_ID) ?: return DATA_MISMATCH
        val amount = request.amount()
            ?: return decline(action, request, "-01 TC - Proses gagal", "Nominal tidak valid")
        val record = approve(action, trxId, PURCHASE, amount, request)
        verifications += record
        return reply(action, record, request, "success", "00", "Verifikasi berhasil")
    }

    private fun complete(request: JsonObject): String {
        val action = "Sale Completion"
        val trxId = request.text(TRX_ID) ?: return DATA_MISMATCH
        val held = verifications.firstOrNull { it.approval == request.text(APPROVAL) && it.state == State.APPROVED }
            ?: return decline(action, request, "N/A", "Approval tidak ditemukan", "Not Found")
        val amount = request.amount() ?: held.amount
        if (amount > held.amount) return decline(action, request, "-01 TC - Proses gagal", "Nominal melebihi verifikasi")
        held.state = State.VOIDED
        val record = approve(action, trxId, PURCHASE, amount, request, approval = held.approval)
        records += record
        return reply(action, record, request, "success", "00", "Transaksi berhasil")
    }

    private fun void(request: JsonObject): String {
        val action = "Void"
        val trace = request.text(TRACE_NUMBER)?.toIntOrNull() ?: return DATA_MISMATCH
        val record = records.lastOrNull { it.trace == trace && !it.isQris && !it.settled }
            ?: return decline(action, request, "N/A", "Transaksi tidak ditemukan", "Not Found")
        if (record.state != State.APPROVED) return decline(action, request, "null", "Transaksi sudah dibatalkan")
        record.state = State.VOIDED
        return reply(action, record, request, "success", "00", "Void berhasil")
    }

    private fun refund(request: JsonObject): String {
        val action = "Refund Qris"
        val reffId = request.text(REFERENCE_ID) ?: return DATA_MISMATCH
        val record = records.lastOrNull { it.isQris && (it.reffId == reffId || it.reffId == reffId.substringBefore("|")) }
            ?: return decline(action, request, "N/A", "Transaksi tidak ditemukan", "Not Found")
        if (record.state != State.APPROVED) return decline(action, request, "00", "Transaksi sudah direfund")
        record.state = State.REFUNDED
        return reply(action, record, request, "refund", "00", "refund berhasil")
    }

    private fun check(action: String, request: JsonObject, record: Record?): String {
        record ?: return decline(action, request, "N/A", "Transaksi tidak ditemukan", "Not Found")
        return when (record.state) {
            State.APPROVED -> reply(action, record, request, if (record.isQris) "paid" else "success", "00", "Transaksi berhasil")
            State.REFUNDED -> reply(action, record, request, "refund", "00", "Transaksi sudah direfund")
            State.VOIDED -> reply(action, record, request, "failed", "N/A", "Transaksi sudah dibatalkan")
        }
    }

    private fun reprint(action: String, request: JsonObject, record: Record?): String {
        record ?: return decline(action, request, "N/A", "Transaksi tidak ditemukan", "Not Found")
        return reply(action, record, request, if (record.isQris) "paid" else "success", "00", "transaksi berhasil dicetak")
    }

    /** Totals of the approved, not voided or refunded transactions of the open batch. */
    private fun settle(request: JsonObject): String {
        val action = "Settlement"
        val method = request.method()
        val open = records.filter { !it.settled && (method == null || it.method == method) }
        if (open.isEmpty()) return decline(action, request, "N/A", "Tidak ada transaksi untuk settlement")
        val approved = open.filter { it.state == State.APPROVED }
        val total = approved.fold(BigDecimal.ZERO) { sum, it -> sum + it.amount }
        open.forEach { it.settled = true }
        val settledBatch = batch
        if (records.all { it.settled }) batch++
        return buildJsonObject {
            common(action, request, method ?: PURCHASE)
            put("amount", total.text())
            put("batch_number", settledBatch.toString().padStart(6, '0'))
            put("msg", "Settlement berhasil: ${approved.size} transaksi")
            put("rc", "00")
            put("status", "success")
            put("transaction_date", now())
        }.toString()
    }

    private fun approve(
        action: String,
        trxId: String,
        method: String,
        amount: BigDecimal,
        request: JsonObject,
        approval: String = (random.nextInt(900_000) + 100_000).toString(),
    ): Record {
        val trace = nextTrace++
        val date = now()
        return Record(
            action = action,
            trxId = trxId,
            method = method,
            amount = amount,
            trace = trace,
            approval = approval,
            batch = batch,
            reffId = if (method == QRIS) "${System.currentTimeMillis()}${trace.toString().padStart(4, '0')}" else "N/A",
            referenceNumber = date.substring(2, 10).replace("-", "") + trace.toString().padStart(6, '0'),
            date = date,
            plan = request.text(PLAN),
            period = request.text(PERIOD),
        )
    }

    private fun findByReference(reference: String?): Record? {
        reference ?: return null
        val number = reference.substringAfterLast("|").substringBefore("::")
        return records.lastOrNull { it.isQris && (it.referenceNumber == reference || it.referenceNumber == number) }
    }

    private fun reply(action: String, record: Record, request: JsonObject, status: String, rc: String, message: String) =
        buildJsonObject {
            common(action, request, record.method, record.action)
            put("amount", record.amount.text())
            put("approval", if (record.isQris) "N/A" else record.approval)
            put("batch_number", record.batch.toString().padStart(6, '0'))
            put("msg", message)
            put("rc", rc)
            put("reff_id", record.reffId)
            put("periode", record.period ?: "N/A")
            put("plan", record.plan ?: "N/A")
            put("reference_number", record.referenceNumber)
            put("status", status)
            put("trace_number", record.trace.toString().padStart(6, '0'))
            put("transaction_date", record.date)
            put("trx_id", record.trxId ?: "N/A")
            if (!record.isQris) {
                val brizzi = record.method == BRIZZI
                put("card_category", if (brizzi) "PREPAID" else "DEBIT")
                put("card_name", if (brizzi) "BRIZZI" else "MASTERCARD")
                put("card_type", if (brizzi || record.action == "Contactless") "TAP" else "CHIP")
                put("is_credit", "false")
                put("is_off_us", "false")
                put("pan", (if (brizzi) "6013 01** **** " else "5221 84** **** ") + (record.trace % 10_000).toString().padStart(4, '0'))
            } else {
                put("card_type", "SCAN")
            }
        }.toString()

    /** A reply for a request the terminal could not serve: [rc] and [message] say why. */
    private fun decline(action: String, request: JsonObject, rc: String, message: String, status: String = "failed") =
        buildJsonObject {
            common(action, request, request.method() ?: PURCHASE)
            put("amount", request.amount()?.text() ?: "N/A")
            put("msg", message)
            put("rc", rc)
            put("status", status)
            put("transaction_date", now())
            put("trx_id", request.text(TRX_ID) ?: "N/A")
        }.toString()

    /** Every reply field, "N/A" until the caller puts its own value. */
    private fun kotlinx.serialization.json.JsonObjectBuilder.common(
        action: String,
        request: JsonObject,
        method: String,
        paidBy: String = action,
    ) {
        FIELDS.forEach { put(it, "N/A") }
        put("acq_mid", mid)
        put("acq_tid", tid)
        put("action", action)
        put("edc_address", edcAddress)
        put("method", responseMethod(paidBy, method))
        put("pos_address", request.text(POS_ADDRESS) ?: "N/A")
    }

    /** The way the terminal reports how it was paid: InsertCard, Contactless, Qris or Brizzi. */
    private fun responseMethod(action: String, method: String) = when {
        method == QRIS -> "Qris"
        method == BRIZZI -> "Brizzi"
        action == "Contactless" -> "Contactless"
        else -> "InsertCard"
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.method() = text(METHOD)?.lowercase()

    private fun JsonObject.amount() = text(AMOUNT)?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }

    private fun BigDecimal.text() = stripTrailingZeros().toPlainString()

    private fun now() = LocalDateTime.now().format(DATE_FORMAT)

    companion object {
        /** The terminal's plain-text answer to a request it cannot read as an action. */
        const val DATA_MISMATCH = "Data tidak sesuai"

        /** The terminal's plain-text answer to a request it cannot decrypt. */
        const val UNAUTHORIZED = "Unauthorized"

        /** The terminal's plain-text answer while it is serving another request. */
        const val BUSY = "EDC Sedang sibuk"

        private const val ACTION = "action"
        private const val AMOUNT = "amount"
        private const val TRX_ID = "trx_id"
        private const val APPROVAL = "approval"
        private const val METHOD = "method"
        private const val POS_ADDRESS = "pos_address"
        private const val TRACE_NUMBER = "trace_number"
        private const val REFERENCE_NUMBER = "reference_number"
        private const val REFERENCE_ID = "reff_id"
        private const val PLAN = "plan"
        private const val PERIOD = "periode"

        private const val PURCHASE = "purchase"
        private const val QRIS = "qris"
        private const val BRIZZI = "brizzi"
        private const val CONTACTLESS = "contactless"

        private val FIELDS = listOf(
            "acq_mid", "acq_tid", "action", "amount", "approval", "batch_number", "card_category", "card_name",
            "card_type", "edc_address", "is_credit", "is_off_us", "method", "msg", "pan", "reff_id", "periode",
            "plan", "pos_address", "rc", "reference_number", "status", "trace_number", "transaction_date", "trx_id",
        )
        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
