/*
 * Tests the local HTTP command API end to end: each test sends JSON requests through
 * C2CFixture.post, which answers with an HTTP status and body pair, and decodes the body with
 * result on success or error on failure. The server keeps every answer, so histories can read back
 * what earlier requests produced. That store is shared across tests, so assertions about it look
 * only for this test's own order IDs. The busy-terminal test writes a raw request over a socket so
 * it can drop the connection while the terminal still holds the payment.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.app.service.C2CFixture.BRI_TID
import co.galnoren.terminal.app.service.C2CFixture.NTT_TID
import co.galnoren.terminal.app.service.C2CFixture.error
import co.galnoren.terminal.app.service.C2CFixture.ntt
import co.galnoren.terminal.app.service.C2CFixture.post
import co.galnoren.terminal.app.service.C2CFixture.result
import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.ntt.TerminalNTT
import java.net.Socket
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The local HTTP API a point-of-sale calls in client-to-client mode, against stand-in terminals. */
class C2CServerTest {
    /**
     * The JSON is built by string interpolation, so IDs must not contain quotes, and the amount
     * goes in as a bare JSON number; provider is sent as post's third argument.
     */
    private fun pay(orderId: String, amount: Int, tid: String = BRI_TID, method: String = "INSERT_CARD", provider: String = "BRI") =
        post("/commands/pay", """{"order_id":"$orderId","terminal_id":"$tid","payment_method":"$method","request_amount":$amount}""", provider)

    private fun histories(query: String): List<TerminalResult> {
        // Status is checked before decoding, so a rejected query fails with the error body as its
        // message instead of a decoding error.
        val (status, body) = post("/commands/histories", query)
        assertEquals(200, status, body)
        return xenJson.decodeFromString(ListSerializer(TerminalResult.serializer()), body)
    }

    /**
     * Hours may be negative, and the zone is appended as the literal suffix UTC with no separator,
     * the form the histories query's from and to take.
     */
    private fun at(hours: Long) =
        LocalDateTime.now(ZoneOffset.UTC).plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + "UTC"

    @Test
    fun `pay, receipt, cancel and settlement answer with the terminal's result, and the payment is stored`() {
        val (paidStatus, paidBody) = pay("C2C-PAY-1", 40_000)
        assertEquals(200, paidStatus, paidBody)
        val paid = result(paidBody)
        assertEquals(Status.SUCCESS, paid.status)
        assertEquals("C2C-PAY-1", paid.orderId)
        assertEquals(40_000.0, paid.amount)
        // The terminal reference identifies the payment for the receipt and cancel below; the !!
        // fails the test when the payment came back without one.
        val reference = paid.terminalReference!!

        // No order ID is sent here: receipt and cancel find the payment by its terminal reference
        // alone.
        val byReference = """{"terminal_id":"$BRI_TID","payment_method":"INSERT_CARD","terminal_reference":"$reference"}"""
        val (receiptStatus, receipt) = post("/commands/receipt", byReference)
        assertEquals(200, receiptStatus, receipt)
        assertEquals(reference, result(receipt).terminalReference)

        val (voidStatus, voided) = post("/commands/cancel", byReference)
        assertEquals(200, voidStatus, voided)
        // The cancel answer carries the original order ID, though the request only gave the
        // reference.
        assertEquals("C2C-PAY-1", result(voided).orderId)

        val (settleStatus, settled) = post("/commands/settlement", """{"terminal_id":"$BRI_TID"}""")
        assertEquals(200, settleStatus, settled)
        assertEquals(Status.SUCCESS, result(settled).status)

        // Storage is checked directly on TerminalBRI, under the actions that count as PAY.
        val stored = TerminalBRI.transactionRecords(TerminalBRI.toActions(CommandType.PAY))!!
        assertTrue(stored.any { it.orderId == "C2C-PAY-1" && it.terminalReference == reference })
    }

    @Test
    fun `histories returns the stored results by command, status and time range`() {
        assertEquals(200, pay("C2C-HIS-1", 25_000).first)
        // The test relies on an amount of 0 being declined by the reader, so this payment is
        // stored as FAILED.
        val (declinedStatus, declined) = pay("C2C-HIS-2", 0)
        assertEquals(400, declinedStatus)
        assertEquals(ErrorCode.DECLINED_BY_READER, error(declined).code)

        // An empty query returns successes only, so the declined payment is absent.
        val successes = histories("{}").map { it.orderId }
        assertTrue("C2C-HIS-1" in successes)
        assertFalse("C2C-HIS-2" in successes)
        val failedPays = histories("""{"commands":["PAY"],"statuses":["FAILED"]}""").map { it.orderId }
        // Other tests also store failed payments, so only this test's prefix is compared.
        assertEquals(listOf("C2C-HIS-2"), failedPays.filter { it?.startsWith("C2C-HIS") == true })
        assertFalse("C2C-HIS-1" in histories("""{"commands":["SETTLE"]}""").map { it.orderId })
        // A window of one hour on each side of now contains the payment just made.
        assertTrue("C2C-HIS-1" in histories("""{"commands":["PAY"],"from":"${at(-1)}","to":"${at(1)}"}""").map { it.orderId })
        assertTrue(histories("""{"from":"${at(1)}"}""").isEmpty())
    }

    @Test
    fun `a wrong key, a missing header or field, an unknown terminal or provider answer with ErrorData`() {
        val body = """{"order_id":"C2C-ERR","terminal_id":"$BRI_TID","payment_method":"INSERT_CARD","request_amount":1000}"""
        // Pairs the HTTP status with the ErrorCode decoded from the body, so one assertEquals
        // covers both.
        fun code(answer: Pair<Int, String>) = answer.first to error(answer.second).code

        assertEquals(401 to ErrorCode.AUTHENTICATION_FAILED, code(post("/commands/pay", body, key = "wrong")))
        // A missing key is refused even on histories, before the query is read.
        assertEquals(401 to ErrorCode.AUTHENTICATION_FAILED, code(post("/commands/histories", "{}", key = null)))
        assertEquals(400 to ErrorCode.INVALID_REQUEST, code(post("/commands/pay", body, provider = null)))
        assertEquals(400 to ErrorCode.INVALID_REQUEST, code(post("/commands/pay", "")))
        // A cancel without payment_method is refused as invalid.
        assertEquals(400 to ErrorCode.INVALID_REQUEST, code(post("/commands/cancel", """{"terminal_id":"$BRI_TID","terminal_reference":"1"}""")))
        // The provider is known but the terminal ID is not, which gives 404 and not 400.
        assertEquals(404 to ErrorCode.TID_NOT_FOUND, code(pay("C2C-ERR", 1000, tid = "UNKNOWN01")))
        assertEquals(400 to ErrorCode.UNSUPPORTED, code(pay("C2C-ERR", 1000, provider = "NONE")))
        // histories needs the provider header too; a missing one is invalid, an unknown one
        // unsupported.
        assertEquals(400 to ErrorCode.INVALID_REQUEST, code(post("/commands/histories", "{}", provider = null)))
        assertEquals(400 to ErrorCode.UNSUPPORTED, code(post("/commands/histories", "{}", provider = "NONE")))
    }

    @Test
    fun `simulation in test mode answers with the cloud's simulated result, pretty-printed on request`() {
        val (status, body) = post(
            "/commands/pay",
            """{"order_id":"C2C-SIM-1","terminal_id":"$BRI_TID","payment_method":"QRIS","request_amount":30000}""",
            headers = mapOf("simulation" to "true", "pretty-print" to "true"),
        )
        assertEquals(200, status, body)
        // Pretty printing indents fields by four spaces on new lines.
        assertTrue(body.contains("\n    \"order_id\": \"C2C-SIM-1\""), body)
        // The last simulation request the cloud received holds the answer the server passed back,
        // so both carry the same reference.
        val answer = C2CFixture.cloud.received("simulation").last().answer!!.jsonObject
        assertEquals(answer["terminal_reference"]!!.jsonPrimitive.content, result(body).terminalReference)
        // Without the pretty-print header even an error body stays on one line.
        assertFalse(pay("C2C-PLAIN", 0).second.contains("\n"))
        // A declined simulation reaches the caller through BRI's status check of the order.
        val (declined, declinedBody) = post(
            "/commands/pay",
            """{"order_id":"C2C-SIM-2","terminal_id":"$BRI_TID","payment_method":"INSERT_CARD","request_amount":15051}""",
            headers = mapOf("simulation" to "true"),
        )
        // With this amount the simulation is expected to come back declined by the issuer.
        assertEquals(400 to ErrorCode.DECLINED_BY_ISSUER, declined to error(declinedBody).code)
    }

    @Test
    fun `a busy terminal answers 409, and a point-of-sale that goes away releases it`() {
        val request = """{"order_id":"C2C-HOLD-1","terminal_id":"$NTT_TID","payment_method":"CARD","request_amount":310}"""
        // While holding is set, the NTT terminal keeps the payment open, and the test waits until
        // ntt.held has one entry.
        ntt.holding = true
        try {
            // A raw socket keeps the first payment pending; closing it at the end of use is the
            // point-of-sale going away.
            Socket("127.0.0.1", C2CFixture.port).use { pos ->
                pos.getOutputStream().write(
                    ("POST /commands/pay HTTP/1.1\r\nHost: 127.0.0.1\r\nX-API-KEY: ${C2CFixture.KEY}\r\nprovider: NTT\r\n" +
                        "Content-Type: application/json\r\nContent-Length: ${request.length}\r\n\r\n$request").toByteArray()
                )
                C2CFixture.await("the terminal to get the payment") { ntt.held.size == 1 }
                // A second payment to the same terminal while the first is held must be refused
                // with 409.
                val (busy, body) = pay("C2C-HOLD-2", 310, NTT_TID, "CARD", "NTT")
                assertEquals(409 to ErrorCode.TERMINAL_BUSY, busy to error(body).code)
            }
            // Polls until the server has unlocked the terminal after the connection closed.
            C2CFixture.await("the terminal to be released") { !TerminalNTT.isLocked(TerminalDevice(NTT_TID, "")) }
        } finally {
            // Reset in finally so a failed assertion does not leave the terminal holding for later
            // tests.
            ntt.holding = false
        }
        // A new payment succeeds, showing that the lock was released.
        val (status, body) = pay("C2C-HOLD-3", 310, NTT_TID, "CARD", "NTT")
        assertEquals(200, status, body)
        assertEquals(Status.SUCCESS, result(body).status)
    }
}
