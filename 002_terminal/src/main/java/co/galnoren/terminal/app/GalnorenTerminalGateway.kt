package co.galnoren.terminal.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider

// Renders nothing; all arguments are ignored.
@Composable
private fun GalnorenTerminalGatewayContent(
    scaffoldProvider: ScaffoldProvider,
    settingsState: MutableState<SettingsConfig>,
    onAction: () -> Unit,
) {
}
