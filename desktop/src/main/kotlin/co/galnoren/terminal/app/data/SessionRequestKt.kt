/*
 * Formats a LocalDateTime as zero-padded year-month-day, a space, then 24-hour hours, minutes and
 * seconds separated by colons.
 */
@file:JvmName("SessionRequestKt")

package co.galnoren.terminal.app.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern

fun formatDateTime(dateTime: LocalDateTime): String {
  val formatter = LocalDateTime.Format {
    byUnicodePattern("yyyy-MM-dd HH:mm:ss")
  }

  return dateTime.format(formatter)
}
