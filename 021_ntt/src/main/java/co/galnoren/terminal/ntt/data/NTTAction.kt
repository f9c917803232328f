package co.galnoren.terminal.ntt.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
fun formatDateTime(dateTime: LocalDateTime): String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd HH:mm:ss")
    }
    return dateTime.format(formatter)
}

@OptIn(ExperimentalTime::class)
fun createOrderID() : String {
    val formatter = LocalDateTime.Format {
        byUnicodePattern("yyMMddHHmmss")
    }
    val orderId = formatter.format(Clock.System.now().toLocalDateTime(TimeZone.UTC))
    return orderId
}
