/*
 * Provides the desktop version of initializeApiKey, which returns a callback that starts
 * TerminalApp with the given key and mode and with app details taken from BuildKonfig.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.galnoren.terminal.app.BuildKonfig
import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode

/**
 * remember keeps the same lambda across recompositions, and a null apiKey is passed on unchanged.
 */
@Composable
internal actual fun initializeApiKey(): (apiKey: String?, mode: TerminalMode) -> Unit = remember {
    { apiKey: String?, mode: TerminalMode ->
        TerminalApp.initialize(
            apiKey = apiKey,
            mode = mode,
            appInformation = AppInformation(
                appVersion = BuildKonfig.VERSION,
                appIdentifier = BuildKonfig.APP_ID,
                appName = BuildKonfig.APP_NAME
            )
        )
    }
}
