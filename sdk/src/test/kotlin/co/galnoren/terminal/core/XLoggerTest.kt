/*
 * Checks XLogger's two outputs and its level filter in one pass. Console output is captured by
 * swapping System.out, and the log directory is a fresh temp directory. A listener records each
 * message passed on to it, and the level is set to INFO, so the DEBUG line must appear nowhere.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.util.LogLevel
import co.galnoren.terminal.core.util.XLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.io.files.Path

/**
 * XLogger writes to the console and to the rolling file in the directory the app gives it, at or
 * above the level set.
 */
class XLoggerTest {
    @Test
    fun `logs go to the console and the rolling file, filtered by level`() {
        val directory = Files.createTempDirectory("core-log").toFile()
        val console = ByteArrayOutputStream()
        val stdout = System.out
        val seen = mutableListOf<String>()
        try {
            // System.out is replaced before any logging so the console lines land in the buffer,
            // and the finally block restores it and sets the level to OFF so later tests are not
            // affected.
            System.setOut(PrintStream(console, true))
            // as LogFileManager.setLogPath does: the log directory, with a listener for new lines
            XLogger.logToFile(Path(directory.path)) { _, message, _, _ -> seen.add(message) }
            XLogger.setLogLevel(LogLevel.INFO)

            XLogger.info("payment approved")
            // DEBUG is below INFO, so this message must be absent from the file, the console and
            // the listener's list.
            XLogger.debug("raw frame")
            XLogger.error("terminal unreachable")
        } finally {
            System.setOut(stdout)
            XLogger.setLogLevel(LogLevel.OFF)
        }

        // The file is named XLogger.LOG_FILE_NAME plus .log inside the directory passed to
        // logToFile.
        val file = File(directory, "${XLogger.LOG_FILE_NAME}.log")
        val written = file.readText()
        assertTrue(written.contains("INFO: payment approved"), written)
        assertTrue(written.contains("ERROR: terminal unreachable"), written)
        assertFalse(written.contains("raw frame"), written)
        assertTrue(console.toString().contains("payment approved"), console.toString())
        assertFalse(console.toString().contains("raw frame"))
        assertEquals(listOf("payment approved", "terminal unreachable"), seen)
        directory.deleteRecursively()
    }
}
