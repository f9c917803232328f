package co.galnoren.terminal.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider

/** Gateway app content that renders nothing. */
internal val gatewayAppLambda: @Composable (ScaffoldProvider, MutableState<SettingsConfig>, () -> Unit) -> Unit =
	{ _, _, _ ->
	}
