/*
 * Declares composition locals whose defaults apply when no provider is set; the theme default is
 * yellow.
 */
package co.galnoren.terminal.app.provider

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalScaffoldProvider = compositionLocalOf { ScaffoldProvider() }
val LocalThemeProvider = compositionLocalOf { ThemeProvider(primaryColor = Color.Yellow) }
