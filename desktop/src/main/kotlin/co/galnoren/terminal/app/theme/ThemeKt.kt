/*
 * Wraps content in MaterialTheme and picks the dark or light scheme from ThemeManager's Compose
 * state. Assigning ThemeManager.theme therefore recomposes and repaints everything inside.
 */
@file:JvmName("ThemeKt")

package co.galnoren.terminal.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun GalnorenTerminalTheme(content: @Composable () -> Unit) {
    val darkTheme = when (ThemeManager.theme) {
        Theme.LIGHT -> false
        Theme.DARK -> true
        Theme.SYSTEM, null -> isSystemInDarkTheme()
    }

    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
