/*
 * Exports the settings held in Compose state through FileUtils, passing along the given provider.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.utils.FileUtils

suspend fun exportSettingsConfig(
    provider: ScaffoldProvider,
    configState: MutableState<SettingsConfig?>
) {
    // A null state falls back to a default SettingsConfig, so the export still runs.
    val config = configState.value ?: SettingsConfig()
    FileUtils.exportConfig(provider, config)
}
