package co.galnoren.terminal.atom.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.format

fun formatDateTime(dateTime: LocalDateTime): String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd HH:mm:ss")
    }
    return dateTime.format(formatter)
}
