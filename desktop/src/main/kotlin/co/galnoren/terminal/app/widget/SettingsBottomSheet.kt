package co.galnoren.terminal.app.widget

import androidx.compose.runtime.Composable
import co.galnoren.terminal.core.util.TerminalMode

/**
 * Gives the function that initialises TerminalApp with an API key and its mode; a null key is
 * passed on as it is.
 */
@Composable
internal expect fun initializeApiKey(): (apiKey: String?, mode: TerminalMode) -> Unit
