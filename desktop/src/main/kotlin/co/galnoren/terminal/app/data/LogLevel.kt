/*
 * Severity levels for log entries, each carrying the colour used to display it.
 */
package co.galnoren.terminal.app.data

import androidx.compose.ui.graphics.Color
import co.galnoren.terminal.app.theme.BrandColors

enum class LogLevel(val color: Color) {
  DEBUG(Color.Gray),
  INFO(BrandColors.xBlue),
  WARNING(BrandColors.xAmber),
  ERROR(Color.Red)
}
