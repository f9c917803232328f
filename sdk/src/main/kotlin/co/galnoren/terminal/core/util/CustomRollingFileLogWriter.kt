package co.galnoren.terminal.core.util

import co.touchlab.kermit.Severity
import co.touchlab.kermit.io.RollingFileLogWriter
import co.touchlab.kermit.io.RollingFileLogWriterConfig

/**
 * Rolling file writer that tells [onLog] about each line once it is written.
 */
class CustomRollingFileLogWriter(
    config: RollingFileLogWriterConfig,
    private val onLog: (severity: Severity, message: String, tag: String, throwable: Throwable?) -> Unit,
) : RollingFileLogWriter(config) {
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        super.log(severity, message, tag, throwable)
        onLog(severity, message, tag, throwable)
    }
}
