/*
 * Decodes a stored settings string into SettingsConfig. On any exception it uses the defaults from
 * an empty JSON object. It then writes the transformed value into the Compose state and passes the
 * decoded config to the change callback.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.core.util.xenJson

internal class GalnorenTerminalGatewayDataStateLoader<T>(
    private val state: MutableState<T?>,
    private val transform: (SettingsConfig) -> T?,
    private val onValueChange: (SettingsConfig) -> Unit,
) {
    suspend fun load(it: String) {
        val data =
            try {
                xenJson.decodeFromString(SettingsConfig.serializer(), it)
            } catch (e: Exception) {
                // Unparseable stored settings fall back to the defaults.
                xenJson.decodeFromString(SettingsConfig.serializer(), "{}")
            }

        // The state is written before the callback runs, so it already holds the transformed value
        // by then. A null from transform clears the state.
        state.value = transform(data)
        onValueChange(data)
    }
}
