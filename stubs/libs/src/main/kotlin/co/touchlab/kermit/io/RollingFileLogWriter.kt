// Stand-in for kermit-io's RollingFileLogWriter, which no registry reachable here serves.
// Only the members the program calls: it appends "<ISO instant> <LEVEL>: <message>" lines to
// <path>/<name>.log and rolls the file to <name>-1.log ... when it passes rollOnSize bytes.
package co.touchlab.kermit.io

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import java.io.File
import java.time.Instant
import kotlinx.io.files.Path

data class RollingFileLogWriterConfig(
    val logFileName: String,
    val logFilePath: Path,
    val rollOnSize: Long = 10 * 1024 * 1024,
    val maxLogFiles: Int = 5,
    val logTag: Boolean = true,
    val prependTimestamp: Boolean = true,
)

open class RollingFileLogWriter(private val config: RollingFileLogWriterConfig) : LogWriter() {
    private val dir = File(config.logFilePath.toString())

    private fun file(index: Int) = File(dir, if (index == 0) "${config.logFileName}.log" else "${config.logFileName}-$index.log")

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        val line = buildString {
            if (config.prependTimestamp) append(Instant.now()).append(' ')
            append(severity.name.uppercase()).append(": ")
            if (config.logTag) append(tag).append(": ")
            append(message)
            throwable?.let { append('\n').append(it.stackTraceToString()) }
            append('\n')
        }
        synchronized(this) {
            dir.mkdirs()
            val current = file(0)
            if (current.length() + line.length > config.rollOnSize) roll()
            current.appendText(line)
        }
    }

    private fun roll() {
        file(config.maxLogFiles - 1).delete()
        for (i in config.maxLogFiles - 2 downTo 0) {
            val from = file(i)
            if (from.exists()) from.renameTo(file(i + 1))
        }
    }
}
