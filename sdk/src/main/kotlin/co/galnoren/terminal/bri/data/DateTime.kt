package co.galnoren.terminal.bri.data

import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.offsetAt

/**
 * The terminal's date form, e.g. "2025-01-31 13:45:00", as sent in time_stamp.
 */
fun LocalDateTime.formatDateTime(): String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd HH:mm:ss")
    }
    return format(formatter)
}

/**
 * The zone's offset in effect now, e.g. "+07:00" ("Z" for UTC).
 */
fun TimeZone.toOffset(): String = offsetAt(Clock.System.now()).toString()
