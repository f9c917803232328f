package co.galnoren.terminal.core

import co.galnoren.terminal.core.CloudFixture.run
import co.galnoren.terminal.core.CloudFixture.standIn
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.stubs.cloud.Received
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Stored results uploaded to the cloud API stand-in: payments, voids, command callbacks, then their logs. */
class CloudSyncTest {
    /**
     * One loopback device is shared by every test; the id T-SYNC is what the command test and its
     * callback refer to.
     */
    private val device = TerminalDevice.create("T-SYNC", "127.0.0.1", "LOOPBACK")

    /**
     * Reads only SUCCESS rows whose action is SALE or VOID, so a row that is deleted or stored
     * under another status makes row return null.
     */
    private fun rows(): List<Transactions> =
        TerminalApp.terminal.database.select(null, null, listOf("SUCCESS"), listOf("SALE", "VOID")).orEmpty().toList()

    private fun row(orderId: String) = rows().firstOrNull { it.orderId == orderId }

    /**
     * Finds the first request of the given kind whose JSON payload has this order_id; requests
     * without a JSON object payload or without that field are skipped rather than failing.
     */
    private fun received(kind: String, orderId: String): Received? = standIn.received(kind).firstOrNull {
        it.payload?.jsonObject?.get("order_id")?.jsonPrimitive?.contentOrNull == orderId
    }

    /** The upload of [kind] came first, then the logs of the same result, and the row is marked synced. */
    private fun assertUploadedThenLogged(kind: String, orderId: String) {
        // Waits for both requests before comparing positions, because indexOf on a request that
        // has not arrived yet would be -1 and make the ordering check pass by accident.
        assertTrue(waitUntil { received(kind, orderId) != null && received("logs", orderId) != null }, "$kind and logs of $orderId")
        val all = standIn.received()
        assertTrue(all.indexOf(received(kind, orderId)) < all.indexOf(received("logs", orderId)), "$kind before logs")
        assertTrue(waitUntil { row(orderId)?.syncFlag == 2L }, "$orderId marked synced")
    }

    @Test
    fun `payments voids and command callbacks are uploaded then their logs`() = runBlocking<Unit> {
        CloudFixture.initialize()
        val operation = LoopbackOperation()
        run(operation, TestAction(TestKind.SALE, "ORD-P1", 20_000.0), device)
        // The same operation runs a void; it is expected under the void kind, not under
        // transactions.
        run(operation, TestAction(TestKind.VOID, "ORD-P1V", 20_000.0), device)
        assertUploadedThenLogged("transactions", "ORD-P1")
        assertUploadedThenLogged("void", "ORD-P1V")

        // A command's result is reported as a callback, and execute returns only once it and its logs are sent.
        val command = Command(terminalId = "T-SYNC", orderId = "ORD-C1", paymentRequestId = "PR-C1", type = CommandType.PAY,
            rawPayload = JsonObject(mapOf("request_amount" to JsonPrimitive(5_000.0))))
        // The payload passed in is built from the command's own data, and the final false is
        // passed through as the execute call requires.
        operation.execute(operation.toActionPayload(command, command.data), command, device, false)
        val callback = assertNotNull(received("callbacks", "ORD-C1"))
        // The callback must carry the command's payment request id, PR-C1, which shows the upload
        // is tied to the command and not only to its order.
        assertEquals("PR-C1", callback.payload!!.jsonObject["payment_request_id"]!!.jsonPrimitive.content)
        assertUploadedThenLogged("callbacks", "ORD-C1")
    }

    @Test
    fun `uploads are retried while the API is down`() = runBlocking<Unit> {
        CloudFixture.initialize()
        standIn.stop()
        try {
            run(LoopbackOperation(needVerify = false), TestAction(TestKind.SALE, "ORD-R1", 7_000.0), device)
            // The pause gives the sync time for at least one failed attempt, so the check below
            // sees a row left unsynced rather than one not yet tried.
            Thread.sleep(1_200)
            // A flag of 0 means the row is stored but still waiting for upload; this also proves
            // the row exists.
            assertEquals(0L, row("ORD-R1")?.syncFlag)
        } finally {
            standIn.start()
        }
        // After the restart, the same row must be uploaded and then logged without another sale,
        // which shows the upload is retried.
        assertUploadedThenLogged("transactions", "ORD-R1")
    }

    @Test
    fun `synced rows are deleted once a day old`() = runBlocking<Unit> {
        CloudFixture.initialize()
        val database = TerminalApp.terminal.database
        val now = System.currentTimeMillis()
        // With HOUR at 3,600,000 ms, ORD-OLD is stamped 90,000,000 ms (25 h) ago and ORD-RECENT
        // 3,600,000 ms (1 h) ago, on either side of the one-day limit.
        for ((orderId, age) in listOf("ORD-OLD" to 25 * HOUR, "ORD-RECENT" to HOUR)) {
            // Both rows are inserted already marked synced (flag 2) with the aged timestamp, so
            // only their age decides whether they are deleted.
            database.insertTransactions("SALE-$orderId", orderId, orderId, null, "SALE", "", "", "T-SYNC", "SUCCESS",
                now - age, 2, null, "LOOPBACK")
        }
        // The new sale gives the store real work to upload; the assertions below expect the old
        // synced row to be gone once that upload has finished.
        run(LoopbackOperation(needVerify = false), TestAction(TestKind.SALE, "ORD-D1", 9_000.0), device)

        assertUploadedThenLogged("transactions", "ORD-D1")
        assertTrue(waitUntil { row("ORD-OLD") == null }, "ORD-OLD deleted")
        // The one-hour-old synced row must still be present, so age, not the flag alone, decides
        // the deletion.
        assertNotNull(row("ORD-RECENT"))
    }

    private companion object {
        const val HOUR = 3_600_000L
    }
}
