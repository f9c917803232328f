/*
 * Tests the transaction store behind TerminalApp. Each test points the integration API at a
 * FakeCloud and the data directory at a fresh temporary folder through system properties, then
 * initialises TerminalApp. Replies pushed through DatabaseHandler must be stored encrypted,
 * uploaded once, and have their logs sent, with sync_flag 2 marking a finished upload. The history
 * lookup filters by action, status and time window. The file-backed SQLite store is read directly
 * over JDBC. The in-memory fallback is forced by making terminal.db a directory, and there failed
 * uploads stay unsynced until a later push succeeds.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.util.TerminalMode
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.Clock
import kotlin.system.measureTimeMillis
import kotlin.time.Duration.Companion.hours

/**
 * A terminal reply pushed by DatabaseHandler is stored encrypted, uploaded, and read back by the
 * history with the statuses, actions and range asked for: in the SQLite file, and in memory when
 * the file cannot be opened.
 */
class TransactionStoreTest {
    /**
     * Every test talks to its own FakeCloud; tearDown closes it so its port and threads do not
     * outlive the test.
     */
    private val cloud = FakeCloud()
    /**
     * A new temporary directory per test keeps terminal.db from carrying rows between tests.
     */
    private val dataDir: File = Files.createTempDirectory("core-store").toFile()

    @AfterTest
    fun tearDown() {
        // The properties are cleared because they are process-wide and would otherwise redirect
        // the next test's initialise.
        System.clearProperty("galnoren.api.integration")
        System.clearProperty("galnoren.data.dir")
        System.clearProperty("galnoren.encryption.key")
        cloud.close()
        dataDir.deleteRecursively()
    }

    /**
     * The properties must be set before TerminalApp.initialize, which is where the API base and
     * data directory are taken from.
     */
    private fun initialize(baseUrl: String = cloud.baseUrl) {
        System.setProperty("galnoren.api.integration", baseUrl)
        System.setProperty("galnoren.data.dir", dataDir.path)
        TerminalApp.initialize("test-key", TerminalMode.INTEGRATION, AppInformation("1.0.0", "test.app", "Test"))
    }

    /**
     * The reply carries status.value, not the enum name, the form a terminal reply has before
     * conversion.
     */
    private fun reply(orderId: String, status: Status) =
        Result.Success(JsonObject(mapOf("order_id" to JsonPrimitive(orderId), "status" to JsonPrimitive(status.value))))

    /** Pushes a SUCCESS sale, a FAILED sale and a SUCCESS void, as AppTerminal does after a terminal replies. */
    private fun pushThree(operation: TestTerminal) = runBlocking {
        val database = TerminalApp.terminal.database
        database.push(operation, "T1", "order-1", null, reply("order-1", Status.SUCCESS), TestAction(TestKind.SALE, "order-1"))
        // Pushes in the same millisecond would build the same row id, so the short delay keeps the
        // three rows distinct.
        delay(2) // row ids are "<action>-<epoch ms>"
        database.push(operation, "T1", "order-2", null, reply("order-2", Status.FAILED), TestAction(TestKind.SALE, "order-2"))
        delay(2)
        database.push(operation, "T1", "order-3", null, reply("order-3", Status.SUCCESS), TestAction(TestKind.VOID, "order-3"))
    }

    /**
     * Formats a UTC time offset from now with a UTC suffix: at(-1) is one hour ago and at(1) one
     * hour ahead, a window around the rows just pushed.
     */
    private fun at(hoursFromNow: Int): String {
        val format = LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss") }
        return (Clock.System.now() + hoursFromNow.hours).toLocalDateTime(TimeZone.UTC).format(format) + "UTC"
    }

    private fun assertHistory(operation: TestTerminal) {
        // Only order-1 matches, since order-2 FAILED and order-3 is a VOID.
        val sales = operation.transactionRecords(listOf(TestKind.SALE), listOf(Status.SUCCESS), at(-1), at(1))
        assertEquals(listOf("order-1"), sales?.map(TerminalResult::orderId))

        val all = operation.transactionRecords(listOf(TestKind.SALE, TestKind.VOID), listOf(Status.SUCCESS, Status.FAILED), at(-1), at(1))
        // Compared as a set because the history's order is not part of the check.
        assertEquals(setOf("order-1" to Status.SUCCESS, "order-2" to Status.FAILED, "order-3" to Status.SUCCESS), all?.map { it.orderId to it.status }?.toSet())

        // A window from three to two hours ago holds none of the rows just pushed, so the range is
        // applied and not only the filters.
        val earlier = operation.transactionRecords(listOf(TestKind.SALE, TestKind.VOID), listOf(Status.SUCCESS, Status.FAILED), at(-3), at(-2))
        assertEquals(emptyList(), earlier)
    }

    @Test
    fun `results are stored encrypted in the SQLite file, uploaded and read back by the history`() {
        initialize()
        val operation = TestTerminal()
        pushThree(operation)

        val file = File(dataDir, "terminal.db")
        assertTrue(file.isFile)
        // Opens its own JDBC connection per call to read what the store actually wrote to the
        // file.
        fun rows() = DriverManager.getConnection("jdbc:sqlite:${file.path}").use { connection ->
            connection.createStatement().executeQuery("SELECT orderId, response_payload, sync_flag FROM Transactions").use { rs ->
                buildList { while (rs.next()) add(Triple(rs.getString(1), rs.getString(2), rs.getLong(3))) }
            }
        }
        // Uploaded (transactions, then logs): flag 2, and kept for a day
        assertTrue(waitUntil { rows().size == 3 && rows().all { it.third == 2L } }, "rows: ${rows()}")
        // Both endpoints must have been called; the order between them is checked in the cloud
        // sync tests.
        assertTrue(cloud.paths.containsAll(listOf("transactions", "logs")))

        // With no encryption property set, rows are expected to decrypt under the build's default
        // key.
        val security = getSecurity(BuildKonfig.default_encryption_key)
        for ((orderId, payload, _) in rows()) {
            // The order id appears in clear in its own column, so finding it in the payload text
            // would mean the payload was stored unencrypted.
            assertFalse(payload.contains(orderId!!), "payload stored in clear: $payload")
            assertTrue(security.decrypt(payload).data!!.contains("\"order_id\":\"$orderId\""))
        }

        assertHistory(operation)
    }

    @Test
    fun `the key of galnoren encryption key encrypts the stored rows`() {
        // Set before initialise so the store is built with this key rather than the default.
        System.setProperty("galnoren.encryption.key", "key-of-this-site")
        initialize()
        runBlocking {
            TerminalApp.terminal.database.push(TestTerminal(), "T1", "order-1", null, reply("order-1", Status.SUCCESS), TestAction(TestKind.SALE, "order-1"))
        }
        val payload = DriverManager.getConnection("jdbc:sqlite:${File(dataDir, "terminal.db").path}").use { connection ->
            connection.createStatement().executeQuery("SELECT response_payload FROM Transactions").use { it.next(); it.getString(1) }
        }
        // Decrypting with the site key recovers the reply, so that key, not the default, encrypted
        // the row.
        assertEquals(true, getSecurity("key-of-this-site").decrypt(payload).data?.contains("\"order_id\":\"order-1\""))
    }

    @Test
    fun `a payment whose logs upload fails is not uploaded again`() {
        // Four dropped logs connections force the logs upload to be retried, and the fifth attempt
        // is answered.
        cloud.logsFailures.set(4)
        initialize()
        runBlocking {
            TerminalApp.terminal.database.push(TestTerminal(), "T1", "order-1", null, reply("order-1", Status.SUCCESS), TestAction(TestKind.SALE, "order-1"))
        }
        // Five logs requests mean every drop was retried; the pause then leaves time for any extra
        // payment upload to show up.
        assertTrue(waitUntil { cloud.paths.count { it == "logs" } >= 5 }, "paths: ${cloud.paths}")
        Thread.sleep(600)
        // Only one payment upload, so retrying the logs does not resend a payment that was already
        // accepted.
        assertEquals(1, cloud.paths.count { it == "transactions" }, "paths: ${cloud.paths}")
    }

    @Test
    fun `pushes in quick succession upload each row once`() {
        // A 300 ms delay on each payment upload keeps earlier uploads in flight while the later
        // pushes arrive.
        cloud.transactionsDelayMs = 300
        initialize()
        pushThree(TestTerminal())
        assertTrue(waitUntil { cloud.paths.count { it == "logs" } >= 3 }, "paths: ${cloud.paths}")
        Thread.sleep(1_000)
        // Three payment uploads for three rows: overlapping sync passes do not send any row twice.
        assertEquals(3, cloud.paths.count { it == "transactions" }, "paths: ${cloud.paths}")
    }

    @Test
    fun `a push for a payment request returns while the API is unreachable`() {
        // Port 1 on loopback has no listener, so every upload attempt fails to connect.
        initialize("http://127.0.0.1:1/integration/")
        val took = measureTimeMillis {
            runBlocking {
                // The 5,000 ms cap keeps a hung push from stalling the test; the check below needs
                // it to finish sooner than that.
                withTimeoutOrNull(5_000) {
                    TerminalApp.terminal.database.push(TestTerminal(), "T1", "order-1", "PR-1", reply("order-1", Status.SUCCESS), TestAction(TestKind.SALE, "order-1"))
                }
            }
        }
        // Under 4,000 ms means the push returned by itself and was not cut off by the timeout,
        // even with a payment request id.
        assertTrue(took < 4_000, "push took $took ms")
    }

    @Test
    fun `without a database file the in-memory store keeps the rows and a failed upload is not marked synced`() {
        // terminal.db is a directory, so SQLite cannot open it and the store falls back to memory
        File(dataDir, "terminal.db").mkdirs()
        // With FAILED in the body, payment uploads get HTTP 200 but are refused by code.
        cloud.transactionsCode = "FAILED"
        initialize()
        val operation = TestTerminal()
        pushThree(operation)

        // The storage field is non-null here because the store fell back to memory.
        val storage = assertNotNull(TerminalApp.terminal.database.storage)
        // the payment upload failed but the logs upload went through: the rows still wait for upload
        assertTrue(waitUntil { cloud.paths.count { it == "logs" } >= 3 })
        // syncAt is set once an attempt has been made, so waiting on it means every row has been
        // tried.
        assertTrue(waitUntil { storage.transactions.values.all { it.syncAt != null } })
        // Every row stays at flag 0 because the payment code was FAILED, even though its logs were
        // accepted.
        assertEquals(listOf(0L, 0L, 0L), storage.transactions.values.map { it.sync_flag })
        assertEquals(3, storage.unsyncTransactions.size)
        // No stored payload contains order in clear, so the in-memory store encrypts too.
        assertTrue(storage.transactions.values.none { it.response_payload.contains("order") })

        assertHistory(operation)

        // once uploaded, the synced rows leave the in-memory store
        cloud.transactionsCode = "SUCCESS"
        runBlocking {
            TerminalApp.terminal.database.push(operation, "T1", "order-4", null, reply("order-4", Status.SUCCESS), TestAction(TestKind.SALE, "order-4"))
        }
        // Rows leave the in-memory store once synced, so an empty map shows all four were
        // uploaded.
        assertTrue(waitUntil { storage.transactions.isEmpty() }, "left: ${storage.transactions.keys}")
    }
}
