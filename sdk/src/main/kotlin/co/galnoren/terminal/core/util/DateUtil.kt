/*
 * Formats LocalDateTime values and epoch timestamps as ISO-style date-time strings, appending
 * either a literal Z or the device's current UTC offset.
 */
package co.galnoren.terminal.core.util

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.format
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime

internal fun LocalDateTime.formatTransactionDateTime() : String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss")
    }

    // The pattern has no zone field, so Z is appended as literal text whatever zone the value came
    // from.
    return format(formatter) + "Z"
}

internal fun String.addDeviceOffset(): String {
    // The offset is taken for the current instant, not for the time held in the receiver string.
    val currentOffset = TimeZone.currentSystemDefault().offsetAt(Clock.System.now())
    return "$this$currentOffset"
}

internal fun Long.toLocalDateTime(): LocalDateTime? {
    return try {
        // Values below 10^10 are taken as epoch seconds, the rest as epoch milliseconds
        val timestamp = if (this < 10_000_000_000) this * 1000 else this
        // Out-of-range instants throw, and the catch turns that into null.
        Instant.fromEpochMilliseconds(timestamp).toLocalDateTime(TimeZone.UTC)
    } catch (e: Exception) {
        null
    }
}

fun String.toDateWithT(): String {
    // Every space is replaced, not just the first one.
    return replace(" ", "T")
}
