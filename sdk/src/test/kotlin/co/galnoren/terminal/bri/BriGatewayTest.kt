/*
 * Exercises BaseTerminalGateway.execute with BRI added, so each command is routed by its
 * terminalId to the single registered device and its provider. Every error the gateway reports
 * through its callback is collected in errors. The test ends by asserting that this list is empty.
 * The gateway and device are fields built with the test instance, and BriStandIns.initialize is
 * called before each test.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.h2h.BaseTerminalGateway
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Commands run through the gateway the way the desktop TerminalH2H (a BaseTerminalGateway with
 * BRI added by defaultProviders) runs them for the C2C server and the H2H poll.
 */
class BriGatewayTest {
    private val device = BriStandIns.device()
    /**
     * The device must be registered so that execute can resolve a command's terminalId to it and
     * to TerminalBRI.
     */
    private val gateway = BaseTerminalGateway().apply {
        addProvider(TerminalBRI)
        registerDevices(listOf(device), restart = false)
    }
    private val errors = mutableListOf<ErrorData>()

    @BeforeTest
    fun setUp() {
        BriStandIns.initialize()
    }

    private fun command(type: CommandType, terminalId: String, payload: JsonObject) = Command(
        terminalId = terminalId,
        orderId = if (type == CommandType.PAY) TerminalBRI.createOrderID() else null,
        commandId = TerminalBRI.createOrderID(),
        type = type,
        provider = "BRI",
        rawPayload = payload,
    )

    private suspend fun run(type: CommandType, payload: JsonObject): Pair<Command, Result<TerminalResult>> {
        val command = command(type, device.id, payload)
        // The last argument receives errors from the gateway. They are collected rather than
        // failing at once, so a passing run needs both a result without error and an empty list.
        return command to gateway.execute(command, false) { errors += it }
    }

    private fun pay(amount: Int, method: String) = buildJsonObject {
        put("request_amount", amount)
        putJsonArray("payment_methods") { add(JsonPrimitive(method)) }
    }

    private fun reference(reference: String?, method: String) = buildJsonObject {
        reference?.let { put("transaction_id", it) }
        put("payment_method", method)
    }

    /**
     * True when any callback the cloud received carries this command's command_id.
     */
    private fun calledBack(command: Command) = BriStandIns.cloud.received("callbacks").any {
        it.payload?.jsonObject?.get("command_id")?.jsonPrimitive?.contentOrNull == command.commandId
    }

    @Test
    fun `pay by card and by QRIS, print receipt, void and settle through the gateway`() = runBlocking {
        val (cardCommand, card) = run(CommandType.PAY, pay(55_000, "INSERT_CARD"))
        assertNull(card.error)
        assertEquals(Status.SUCCESS, card.data!!.status)
        assertEquals(cardCommand.orderId, card.data!!.orderId)
        assertTrue(calledBack(cardCommand))

        // The text ID_QRIS must also resolve to the QR method, as QRIS does in the direct tests.
        val (_, qris) = run(CommandType.PAY, pay(21_000, "ID_QRIS"))
        assertNull(qris.error)
        assertEquals("QR", qris.data!!.paymentMethod)

        // The receipt and the void both reuse the card sale's terminalReference. The receipt must
        // come back with that same reference.
        val (_, receipt) = run(CommandType.PRINT_RECEIPT, reference(card.data!!.terminalReference, "INSERT_CARD"))
        assertEquals(card.data!!.terminalReference, receipt.data!!.terminalReference)

        val (voidCommand, voided) = run(CommandType.VOID, reference(card.data!!.terminalReference, "INSERT_CARD"))
        assertNull(voided.error)
        assertTrue(calledBack(voidCommand))

        val (settleCommand, settled) = run(CommandType.SETTLE, buildJsonObject { })
        assertNull(settled.error)
        assertEquals(Status.SUCCESS, settled.data!!.status)
        assertTrue(calledBack(settleCommand))
        assertTrue(errors.isEmpty())
    }
}
