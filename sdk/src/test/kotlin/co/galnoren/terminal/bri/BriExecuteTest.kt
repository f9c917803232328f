/*
 * Calls TerminalBRI.toActionPayload and then execute directly, without the gateway, against the
 * BriStandIns terminal and cloud. initialize is called before every test. callbacksOf filters the
 * bodies the cloud received on its callbacks path by command_id, so a test can count the callbacks
 * one command produced. Within a test, later steps reuse the pay's terminalReference, so the steps
 * must run in order.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The provider's own execute path, as the gateway runs a cloud or C2C command: toActionPayload,
 * then execute, against the stand-in terminal; each result is stored and called back to the cloud.
 */
class BriExecuteTest {
    private val device = BriStandIns.device()

    @BeforeTest
    fun setUp() {
        BriStandIns.initialize()
    }

    /**
     * Each command gets a fresh createOrderID value as its commandId, so that callbacksOf can tell
     * commands apart. Reference commands pass a null orderId, and the void check shows the order
     * id is recovered from the terminal.
     */
    private fun command(type: CommandType, orderId: String?, payload: JsonObject) = Command(
        terminalId = BriStandIns.TID,
        orderId = orderId,
        commandId = TerminalBRI.createOrderID(),
        type = type,
        provider = "BRI",
        rawPayload = payload,
    )

    /**
     * command.data is passed to toActionPayload. A null from execute fails the test through
     * assertNotNull, which also narrows the type for callers.
     */
    private suspend fun run(command: Command): Result<TerminalResult> {
        val action = TerminalBRI.toActionPayload(command, command.data)
        return assertNotNull(TerminalBRI.execute(action, command, device, false))
    }

    private fun pay(orderId: String, amount: Int, method: String) = command(CommandType.PAY, orderId, buildJsonObject {
        put("request_amount", amount)
        putJsonArray("payment_methods") { add(kotlinx.serialization.json.JsonPrimitive(method)) }
    })

    /**
     * transaction_id is left out entirely when reference is null. The payment method is always
     * sent, because it picks the card or QRIS path for the same command type.
     */
    private fun reference(type: CommandType, reference: String?, method: String) = command(type, null, buildJsonObject {
        reference?.let { put("transaction_id", it) }
        put("payment_method", method)
    })

    /** The callback bodies the cloud received for this command. */
    private fun callbacksOf(command: Command) = BriStandIns.cloud.received("callbacks").filter {
        it.payload?.jsonObject?.get("command_id")?.jsonPrimitive?.contentOrNull == command.commandId
    }

    @Test
    fun `card pay, print receipt, void and settle, each stored and called back`() = runBlocking {
        val orderId = TerminalBRI.createOrderID()
        val payCommand = pay(orderId, 40_000, "INSERT_CARD")
        val paid = run(payCommand)
        assertNull(paid.error)
        assertEquals(Status.SUCCESS, paid.data!!.status)
        assertEquals(orderId, paid.data!!.orderId)
        assertEquals(40_000.0, paid.data!!.amount)
        // single() fails if the pay produced no callback or more than one.
        val callback = callbacksOf(payCommand).single()
        assertEquals(BriStandIns.TID, callback.terminalId)
        assertEquals(orderId, callback.payload!!.jsonObject["trx_id"]!!.jsonPrimitive.content)

        val reference = paid.data!!.terminalReference
        val receipt = run(reference(CommandType.PRINT_RECEIPT, reference, "INSERT_CARD"))
        assertNull(receipt.error)
        assertEquals(reference, receipt.data!!.terminalReference)

        val voidCommand = reference(CommandType.VOID, reference, "INSERT_CARD")
        val voided = run(voidCommand)
        assertNull(voided.error)
        assertEquals(orderId, voided.data!!.orderId)
        assertEquals("Void", callbacksOf(voidCommand).single().payload!!.jsonObject["action"]!!.jsonPrimitive.content)

        val settleCommand = command(CommandType.SETTLE, null, buildJsonObject { })
        val settled = run(settleCommand)
        assertNull(settled.error)
        assertEquals(Status.SUCCESS, settled.data!!.status)
        // A settle has no order id, yet it must still produce exactly one callback.
        assertEquals(1, callbacksOf(settleCommand).size)
    }

    @Test
    fun `QRIS pay, receipt by its reference and refund as the void`() = runBlocking {
        val orderId = TerminalBRI.createOrderID()
        val paid = run(pay(orderId, 18_000, "QRIS"))
        assertNull(paid.error)
        assertEquals("QR", paid.data!!.paymentMethod)

        val reference = paid.data!!.terminalReference
        val receipt = run(reference(CommandType.PRINT_RECEIPT, reference, "QRIS"))
        assertNull(receipt.error)
        assertEquals(orderId, receipt.data!!.orderId)

        // For QRIS, the VOID command is carried out as a refund. Repeating it on the same
        // reference yields REFUNDED instead of a second success.
        val refunded = run(reference(CommandType.VOID, reference, "QRIS"))
        assertNull(refunded.error)
        assertEquals(Status.SUCCESS, refunded.data!!.status)
        assertEquals(ErrorCode.REFUNDED, run(reference(CommandType.VOID, reference, "QRIS")).error?.code)
    }

    @Test
    fun `a declined card and a void of an unknown trace come back as errors`() = runBlocking {
        // A zero amount is declined by the reader. The error still comes with data, whose status
        // is FAILED.
        val declined = run(pay(TerminalBRI.createOrderID(), 0, "INSERT_CARD"))
        assertEquals(ErrorCode.DECLINED_BY_READER, declined.error?.code)
        assertEquals(Status.FAILED, declined.data?.status)

        // This reference names a trace that matches no sale. The error must carry both
        // DATA_NOT_FOUND and a non-empty message.
        val unknown = run(reference(CommandType.VOID, "424242|000000", "INSERT_CARD"))
        assertEquals(ErrorCode.DATA_NOT_FOUND, unknown.error?.code)
        assertTrue(unknown.error?.message.orEmpty().isNotEmpty())
    }
}
