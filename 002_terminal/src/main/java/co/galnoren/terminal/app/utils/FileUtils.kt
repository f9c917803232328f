package co.galnoren.terminal.app.utils

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.path
import io.github.vinceglb.filekit.readString
import io.github.vinceglb.filekit.writeString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal object FileUtils {
    suspend fun exportConfig(scaffoldProvider: ScaffoldProvider, config: SettingsConfig) {
        // A cancelled dialog returns without writing or showing a snackbar.
        val file = FileKit.openFileSaver("terminal-gateway-config", "json") ?: return
        file.writeString(prettyJson.encodeToString(config))
        scaffoldProvider.showSnackbar("Configuration Exported")
    }

    suspend fun importConfig(scaffoldProvider: ScaffoldProvider, config: MutableState<SettingsConfig?>): SettingsConfig? {
        val file = FileKit.openFilePicker(type = FileKitType.File("json")) ?: return null
        val content = file.readString()

        return try {
            // Decoded as nullable, so a file holding JSON null clears the config yet still reports
            // success.
            val settings = xenJson.decodeFromString<SettingsConfig?>(content)
            config.value = settings

            scaffoldProvider.showSnackbar("Configuration Loaded")
            settings
        } catch (_: Exception) {
            scaffoldProvider.showSnackbar("Invalid Configuration Format")
            null
        }
    }

    suspend fun exportLogs(scaffoldProvider: ScaffoldProvider) {
        val file = FileKit.openFileSaver("terminal-gateway-log", "zip") ?: return
        // Zips the whole folder containing the log file, not just the current file.
        zipFolderWithKorIO(
            folderPath = LogFileManager.path.parent?.toString().orEmpty(),
            zipFilePath = file.path
        )

        scaffoldProvider.showSnackbar("Logs Exported")
    }
}
