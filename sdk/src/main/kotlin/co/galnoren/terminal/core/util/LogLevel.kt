/*
 * Translates each of the SDK's six log levels into a matching Kermit severity.
 */
package co.galnoren.terminal.core.util

import co.touchlab.kermit.Severity

/**
 * Minimum level XLogger writes; OFF keeps only assertions.
 */
enum class LogLevel {
    OFF,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE;

    fun toLevel(): Severity = when (this) {
        // Kermit has no severity above Assert, so OFF maps to Assert.
        OFF -> Severity.Assert
        ERROR -> Severity.Error
        WARN -> Severity.Warn
        INFO -> Severity.Info
        DEBUG -> Severity.Debug
        VERBOSE -> Severity.Verbose
    }
}
