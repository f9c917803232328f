/*
 * Tests the code behind the log screen. parseLogs turns raw lines into leveled entries and removes
 * both configured API keys. LogFileManager reads, watches and clears a log file in a temp folder.
 * zipFolderWithKorIO packs a whole folder into one archive.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.LogLevel
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.utils.zipFolderWithKorIO
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

/**
 * The log screen's parts: the parser it shows, the file it reads and clears, and the zip it exports.
 */
class LogFilesTest {

    /**
     * Both keys are set so the parser test can show that the live key and the test key are each
     * removed from messages.
     */
    private val manager = SettingsConfigManager.from(SettingsConfig(apiKey = "live-secret", testApiKey = "test-secret"))

    @Test
    fun `entries group continuation lines, drop the API keys and a bad header does not repeat an entry`() {
        val logs = parseLogs(
            manager,
            listOf(
                "2026-12-17T10:00:00Z INFO: started",
                "  at line two",
                "2026-12-17T10:00:01Z ERROR: key test-secret refused",
                "12:00Z note: not a timestamp",
                "2026-12-17T10:00:02Z debug: live-secret used",
            )
        )

        assertEquals(listOf(LogLevel.INFO, LogLevel.ERROR, LogLevel.DEBUG), logs.map { it.level })
        assertEquals("started\n  at line two", logs[0].message)
        // Removing "test-secret" from "key test-secret refused" leaves two spaces. The "12:00Z"
        // line has no full timestamp header, so it is appended to the ERROR entry instead of
        // starting a new one.
        assertEquals("key  refused\n12:00Z note: not a timestamp", logs[1].message)
        // Removing "live-secret" leaves " used" with its leading space. The lower-case "debug"
        // still becomes LogLevel.DEBUG.
        assertEquals(" used", logs[2].message)
    }

    @Test
    fun `clearing the log empties the file and the listeners see an empty list`() {
        val dir = Files.createTempDirectory("gw-log").toFile()
        File(dir, "xen-log.log").writeText("2026-12-17T10:00:00Z INFO: one\n2026-12-17T10:00:01Z INFO: two\n")
        // LogFileManager is a shared object. Here it is pointed at the temp folder, where it reads
        // xen-log.log.
        LogFileManager.path = Path(dir.path)
        val flow = LogFileManager.startListenToLog()
        try {
            assertEquals(2, LogFileManager.readLogFile().size)
            // The flow returned by startListenToLog already holds both entries, with no further
            // read by the test.
            assertEquals(2, flow.value.size)

            LogFileManager.clearLogFile()

            assertEquals(0L, File(dir, "xen-log.log").length())
            // After clearing, the file is 0 bytes and the flow's value is an empty list.
            assertEquals(emptyList(), flow.value)
        } finally {
            // Stops the listener before the folder is deleted, and clears the path setup for later
            // tests.
            LogFileManager.stopListenToLog()
            dir.deleteRecursively()
        }
    }

    @Test
    fun `the log folder is zipped with every file in it`() = runBlocking {
        val dir = Files.createTempDirectory("gw-logs").toFile()
        File(dir, "xen-log.log").writeText("now\n")
        File(dir, "xen-log-1.log").writeText("before\n")
        val zip = File.createTempFile("gw-logs", ".zip")
        try {
            assertTrue(zipFolderWithKorIO(dir.path, zip.path))
            // Only the last path segment of each entry is compared. The test therefore holds
            // whether entries are stored flat or under a folder prefix.
            val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name.substringAfterLast('/') } }
            assertEquals(setOf("xen-log.log", "xen-log-1.log"), names.toSet())
        } finally {
            dir.deleteRecursively()
            zip.delete()
        }
    }
}
