package co.galnoren.terminal.app.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeManager {
    /**
     * Compose state; assigning it recomposes GalnorenTerminalTheme. null means follow the system.
     */
    var theme by mutableStateOf<Theme?>(null)
}
