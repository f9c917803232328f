package co.galnoren.terminal.shc.data

import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime

/**
 * Drops fractional seconds and applies no time-zone conversion; the value is formatted as given.
 */
internal fun formatDateTime(dateTime: LocalDateTime): String {
    return dateTime.format(
        LocalDateTime.Format {
            byUnicodePattern("yyyy-MM-dd HH:mm:ss")
        },
    )
}

// Order ID is the current UTC time as yyMMddHHmmss.
internal fun createOrderID(): String {
    // Twelve digits; two calls within the same UTC second return identical IDs.
    return Clock.System.now()
        .toLocalDateTime(TimeZone.UTC).format(
            LocalDateTime.Format {
                byUnicodePattern("yyMMddHHmmss")
            },
        )
}
