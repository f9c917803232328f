package co.galnoren.terminal.core

import co.galnoren.terminal.core.CloudFixture.standIn
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.stubs.cloud.CloudApiStandIn.Companion.INTEGRATION
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

/** The commands query against the cloud API stand-in: queued commands for the registered terminal ids, once. */
class CloudCommandsTest {
    /**
     * Parses the JSON text and queues it for the integration environment. The stored object is
     * returned, and the test reads its command_id from it.
     */
    private fun queue(json: String) = standIn.queue(INTEGRATION, Json.parseToJsonElement(json).jsonObject)

    @Test
    fun `the commands query returns the queued commands of the asked terminals once`() = runBlocking<Unit> {
        CloudFixture.initialize()
        queue("""{"terminal_id":"T-CMD-1","type":"PAY","payment_request_id":"PR-9","payload":{"request_amount":15000.0,"payment_methods":["CARD"],"attempts":1}}""")
        val void = queue("""{"terminal_id":"T-CMD-2","type":"VOID","payload":{"trace_number":"000123","payment_method":"CARD"}}""")
        val other = queue("""{"terminal_id":"T-CMD-3","type":"PAY"}""")
        val operation = LoopbackOperation()

        val commands = operation.commands(listOf("T-CMD-1", "T-CMD-2")).data!!
        assertEquals(listOf(CommandType.PAY, CommandType.VOID), commands.map { it.type })
        assertEquals(PayPayload(15_000.0, listOf("CARD"), 1), commands[0].data)
        assertEquals("PR-9", commands[0].uniqueID)
        assertEquals(VoidPayload("000123", "CARD"), commands[1].data)
        assertEquals("ComID_" + void["command_id"]!!.jsonPrimitive.content, commands[1].uniqueID)

        // Asking again for the same terminals returns an empty list, because fetched commands are
        // delivered only once.
        assertEquals(emptyList(), operation.commands(listOf("T-CMD-1", "T-CMD-2")).data)
        // The command for T-CMD-3 was never asked for, so it is still queued.
        assertEquals(listOf(other), standIn.store.queued(INTEGRATION).filter { it == other })
    }
}
