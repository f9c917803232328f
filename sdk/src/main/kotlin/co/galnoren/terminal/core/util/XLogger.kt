/*
 * Sends the SDK's log messages through one Kermit logger that writes to the console and, once
 * enabled, to rolling files. The companion holds the shared state: the current level, the logger
 * and the optional file writer. setLogLevel rebuilds the logger from that state, so logToFile
 * calls it again to attach the new file writer. The error overloads that take a throwable also
 * report it to Sentry.
 */
package co.galnoren.terminal.core.util

import co.touchlab.kermit.CommonWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.io.RollingFileLogWriter
import co.touchlab.kermit.io.RollingFileLogWriterConfig
import co.touchlab.kermit.loggerConfigInit
import io.sentry.kotlin.multiplatform.Sentry
import kotlinx.io.files.Path

/**
 * Wrapper class to handle all logging levels
 */
class XLogger {
    companion object {
        private const val TAG = "GalnorenTerminalGateway"

        internal var level: LogLevel = LogLevel.OFF
        var log: Logger = Logger.withTag(TAG)
        var fileWriter: RollingFileLogWriter? = null
        const val LOG_FILE_NAME = "xen-log"

        /**
         * Builds the console-only logger at the default OFF level when the companion is first
         * used.
         */
        init {
            setLogLevel(level)
        }

        fun logToFile(
            path: Path,
            onLog: (
                severity: Severity, message: String, tag: String, throwable: Throwable?
            ) -> Unit = { _, _, _, _ -> }
        ) {
            // The file rolls over at 5242880 bytes; onLog is passed through to the writer.
            fileWriter = CustomRollingFileLogWriter(
                RollingFileLogWriterConfig(
                    LOG_FILE_NAME,
                    path,
                    5242880L, // 5 MB
                    20,
                    false,
                    true
                ),
                onLog
            )
            // Without this rebuild, log keeps its old writer list and file output never starts.
            setLogLevel(level)
        }

        /**
         * Sets the minimum log level and rebuilds the logger with its writers
         */
        fun setLogLevel(level: LogLevel) {
            this.level = level

            val minSeverity = this.level.toLevel()

            // logs to console and files
            val writers = listOfNotNull(
                CommonWriter(),
                fileWriter
            ).toTypedArray()

            log = Logger(
                config = loggerConfigInit(
                    *writers,
                    minSeverity = minSeverity
                ),
                tag = TAG
            )
        }

        fun info(message: String) {
            log.i(message, tag = TAG)
        }

        /**
         * The block is run before info is called, so it is evaluated even when the level filters
         * the message out.
         */
        fun info(block: () -> String) {
            info(block())
        }

        fun debug(message: String) {
            log.d(message, tag = TAG)
        }

        internal fun debug(block: () -> String) {
            debug(block())
        }

        internal fun verbose(message: String) {
            log.v(message, tag = TAG)
        }

        fun error(message: String) {
            log.e(message, tag = TAG)
        }

        fun error(message: String, e: Throwable) {
            log.e(message, e, tag = TAG)
            Sentry.captureException(e)
        }

        fun error(e: Exception) {
            // A null exception message is logged as an empty string.
            log.e(throwable = e, messageString = e.message ?: "", tag = TAG)
            Sentry.captureException(e)
        }
    }
}
